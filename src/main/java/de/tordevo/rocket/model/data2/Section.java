/*
 * Pairs the parsed issues with the reply's error code; only the list can be read back, and it is
 * the same mutable list that was set.
 */
package de.tordevo.rocket.model.data2;

import java.util.List;

/**
 * The result of the issue list request (DeliveryXmlParser): the issues and the error code.
 */
public class Section {

	/** {@code <errorCode>}. */
	private String errorCode;
	/** The issues in document order; a mutable list. */
	private List<Article> issueList;

	public Section() {
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public List<Article> getIssueList() {
		return issueList;
	}

	public void setIssueList(List<Article> issueList) {
		this.issueList = issueList;
	}
}
