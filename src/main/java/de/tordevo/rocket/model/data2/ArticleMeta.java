package de.tordevo.rocket.model.data2;

/**
 * The server's current note (a hint dialog) and its tracking permission, parsed by
 * SpiegelResponseParser.parseNote.
 */
public class ArticleMeta {

	/** {@code <id>}. */
	private String headline;
	/** {@code <titel>}: the dialog headline. */
	private String kicker;
	/** {@code <text>}: the dialog text. */
	private String author;
	/** {@code <link href>}: the URL to open. */
	private String summary;
	/** {@code <link>} text: the button label. */
	private String credits;
	/** Whether the note is shown; the parser only ever switches it off. */
	private boolean enabled = true;
	/** {@code <kein_hinweis f="true">}: the server allows tracking. Never null. */
	private Boolean premium = Boolean.FALSE;

	public ArticleMeta() {
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getKicker() {
		return kicker;
	}

	public void setKicker(String kicker) {
		this.kicker = kicker;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getCredits() {
		return credits;
	}

	public void setCredits(String credits) {
		this.credits = credits;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Boolean getPremium() {
		return premium;
	}

	public void setPremium(boolean premium) {
		this.premium = premium;
	}
}
