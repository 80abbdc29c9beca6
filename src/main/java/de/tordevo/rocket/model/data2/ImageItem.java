/*
 * Wraps a single picture path, so Gson can map each object with a src key in a gallery to one
 * item.
 */
package de.tordevo.rocket.model.data2;

/**
 * One picture of a gallery: a single picture or an entry of a slideshow list (filled by Gson).
 */
public class ImageItem {

	/** The picture's path. */
	private String src;

	public ImageItem() {
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}
}
