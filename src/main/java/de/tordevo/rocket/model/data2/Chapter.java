/*
 * Pairs the parsed publication list with the reply's error code; only the list can be read back
 * here.
 */
package de.tordevo.rocket.model.data2;

import java.util.ArrayList;

/**
 * The result of the publication list request (PublicationListParser): the publications and the
 * error code.
 */
public class Chapter {

	/** {@code <errorCode>}. */
	private String errorCode;
	/** The publications; may be null. */
	private ArrayList<Page> pages;

	public Chapter() {
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Returns the list itself, or null if it was never set.
	 */
	public ArrayList<Page> getPages() {
		return pages;
	}

	public void setPages(ArrayList<Page> pages) {
		this.pages = pages;
	}
}
