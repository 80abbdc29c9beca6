package de.tordevo.rocket.model.data2;

/**
 * A parsed deep link (DeepLinkParser): what to do and which issue, article or URL it names.
 */
public class PageView {

	/** Action: open the issue (reader link, or show link without url=). */
	public static final int mode = 1;
	/** Action: open the url= link (show link with url=). */
	public static final int defaultMode = 2;

	/** The action, {@link #mode} or {@link #defaultMode}. */
	private int position;
	/** The issue key "periodical_volume_issue". */
	private String title;
	/** j=: the volume. */
	private String description;
	/** h=: the issue number. */
	private String note;
	/** a=: the digas id of the article. */
	private String author;
	/** p=: the periodical. */
	private String subtitle;
	/** url=: the decoded link to open. */
	private String footer;
	/** The issue folder exists. */
	private boolean visible;
	/** external=1: open the link in an external viewer. */
	private boolean locked;

	public PageView() {
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
