/*
 * Holds the note fields, which the parser sets one by one. The dialog stays enabled unless the
 * parser clears enabled, and tracking stays refused unless the parser sets trackingAllowed.
 */
package de.tordevo.rocket.model.data2;

/**
 * The server's current note (a hint dialog) and its tracking permission, parsed by
 * SpiegelResponseParser.parseNote.
 */
public class ArticleMeta {

	/** {@code <id>}. */
	private String id;
	/** {@code <titel>}: the dialog headline. */
	private String title;
	/** {@code <text>}: the dialog text. */
	private String text;
	/** {@code <link href>}: the URL to open. */
	private String linkUrl;
	/** {@code <link>} text: the button label. */
	private String linkText;
	/** Whether the note is shown; the parser only ever switches it off. */
	private boolean enabled = true;
	/** {@code <kein_hinweis f="true">}: the server allows tracking. Never null. */
	private Boolean trackingAllowed = Boolean.FALSE;

	public ArticleMeta() {
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getLinkText() {
		return linkText;
	}

	public void setLinkText(String linkText) {
		this.linkText = linkText;
	}

	/**
	 * Starts true, so a note the parser never switched off counts as shown.
	 */
	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Returned as a Boolean object, but never null: it starts as FALSE, and the setter takes a
	 * primitive that is boxed on assignment.
	 */
	public Boolean getTrackingAllowed() {
		return trackingAllowed;
	}

	public void setTrackingAllowed(boolean trackingAllowed) {
		this.trackingAllowed = trackingAllowed;
	}
}
