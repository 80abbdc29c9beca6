/*
 * Holds the fields DeepLinkParser pulls from one link; action tells callers whether to open the
 * issue or the url= link. Every value is set through a setter and read through a getter.
 */
package de.tordevo.rocket.model.data2;

/**
 * A parsed deep link (DeepLinkParser): what to do and which issue, article or URL it names.
 */
public class PageView {

	/** Action: open the issue (reader link, or show link without url=). */
	public static final int ACTION_OPEN_ISSUE = 1;
	/** Action: open the url= link (show link with url=). */
	public static final int ACTION_OPEN_URL = 2;

	/** The action, {@link #ACTION_OPEN_ISSUE} or {@link #ACTION_OPEN_URL}. */
	private int action;
	/** The issue key "periodical_volume_issue". */
	private String issueId;
	/** j=: the volume. */
	private String volume;
	/** h=: the issue number. */
	private String issueNumber;
	/** a=: the digas id of the article. */
	private String digasId;
	/** p=: the periodical. */
	private String periodical;
	/** url=: the decoded link to open. */
	private String url;
	/** The issue folder exists. */
	private boolean installed;
	/** external=1: open the link in an external viewer. */
	private boolean external;

	public PageView() {
	}

	/**
	 * Until setAction is called the value is 0, which equals neither ACTION constant.
	 */
	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	/**
	 * The key is stored apart from volume, issue number and periodical, and nothing here builds it
	 * from them, so they can disagree if set separately.
	 */
	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public String getVolume() {
		return volume;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	public String getIssueNumber() {
		return issueNumber;
	}

	public void setIssueNumber(String issueNumber) {
		this.issueNumber = issueNumber;
	}

	public String getDigasId() {
		return digasId;
	}

	public void setDigasId(String digasId) {
		this.digasId = digasId;
	}

	public String getPeriodical() {
		return periodical;
	}

	public void setPeriodical(String periodical) {
		this.periodical = periodical;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Both flags start false until the parser sets them.
	 */
	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public boolean isExternal() {
		return external;
	}

	public void setExternal(boolean external) {
		this.external = external;
	}
}
