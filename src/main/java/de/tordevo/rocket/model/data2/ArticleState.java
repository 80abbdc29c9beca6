/*
 * Stores the cover video's URL with two flags that default to false, so a titelbildvideo without
 * audio or loop reads as having no sound and not looping.
 */
package de.tordevo.rocket.model.data2;

import java.io.Serializable;

/**
 * The cover video of an issue ({@code <titelbildvideo>}). Serializable because it is part of
 * {@link Article}.
 */
public class ArticleState implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Video URL ({@code <url>}, column animated_cover_url). */
	private String url;
	/** The video has sound ({@code <audio>}, column animated_cover_mutable). */
	private boolean audio = false;
	/** The video loops ({@code <loop>}, column animated_cover_loop). */
	private boolean loop = false;

	public ArticleState() {
	}

	/**
	 * Null until set; the class puts no check on the URL text.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isAudio() {
		return audio;
	}

	public void setAudio(boolean audio) {
		this.audio = audio;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}
}
