/*
 * Carries the server's status reply. setPageNumber parses the numeric code from text, while the
 * fields name and title hold the message and the payload.
 */
package de.tordevo.rocket.model.data2;

/**
 * The status reply of the server (SpiegelResponseParser.parseStatus): error code, message and
 * payload.
 */
public class PageInfo {

	/** {@code <errorCode>}; 0 (also when absent) means success. */
	private int pageNumber;
	/** {@code <errorMessage>} or {@code <errorMessageLong>}. */
	private String name;
	/** {@code <payload>}: nested XML, a URL or a value. */
	private String title;

	public PageInfo() {
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Takes the error code as text. Text that is not a number gives -1, so it never reads as
	 * success.
	 */
	public void setPageNumber(String pageNumber) {
		try {
			// Surrounding spaces are trimmed first, so " 0 " gives 0; null throws a
			// NullPointerException, which is caught, so null also gives -1.
			this.pageNumber = Integer.parseInt(pageNumber.trim());
		} catch (NumberFormatException | NullPointerException e) {
			this.pageNumber = -1;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
