package de.tordevo.rocket.model.data2;

import java.io.Serializable;

/**
 * The cover video of an issue ({@code <titelbildvideo>}). Serializable because it is part of
 * {@link Article}.
 */
public class ArticleState implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Video URL ({@code <url>}, column animated_cover_url). */
	private String label;
	/** The video has sound ({@code <audio>}, column animated_cover_mutable). */
	private boolean read = false;
	/** The video loops ({@code <loop>}, column animated_cover_loop). */
	private boolean starred = false;

	public ArticleState() {
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}
}
