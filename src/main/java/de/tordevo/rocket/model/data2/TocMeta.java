/*
 * Holds the meta block of an issue TOC, whose preview flag stays true unless the JSON sets it.
 */
package de.tordevo.rocket.model.data2;

/**
 * The meta part of toc.json ({@link TocResponse#getMeta()}).
 */
public class TocMeta {

	/** The TOC is the teaser (preview) variant of the issue; assumed when the key is missing. */
	private boolean preview = true;

	public TocMeta() {
	}

	public boolean isPreview() {
		return preview;
	}
}
