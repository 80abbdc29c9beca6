/*
 * Holds the parsed TOC: the article entries plus optional meta, both left null when absent from
 * the JSON.
 */
package de.tordevo.rocket.model.data2;

import java.util.List;

/**
 * The table of contents of an issue, filled by Gson from content/toc/toc.json.
 */
public class TocResponse {

	/** The articles in reading order; may be null. */
	private List<DigasEntry> toc;
	/** May be null. */
	private TocMeta meta;

	public TocResponse() {
	}

	public List<DigasEntry> getToc() {
		return toc;
	}

	public TocMeta getMeta() {
		return meta;
	}
}
