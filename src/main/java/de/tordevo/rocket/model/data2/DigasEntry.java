/*
 * Links an article's digas id to its issue key and caches the article's loaded model.json and read
 * progress alongside them.
 */
package de.tordevo.rocket.model.data2;

import org.json.JSONObject;

/**
 * One article of an issue's table of contents (an entry of {@link TocResponse}, filled by Gson
 * from toc.json). Shared and changed by the reader while the TOC is current.
 */
public class DigasEntry {

	/** The article id, numeric text; also the article's folder name. */
	private String digasId;
	/** The issue key; SpiegelResponseParser sets it after parsing. */
	private String title;
	/** The article's model.json, loaded on demand. */
	private transient JSONObject json;
	/** How far the article was read, in percent. */
	private transient int progress;

	public DigasEntry() {
	}

	public String getDigasId() {
		return digasId;
	}

	public String getIssueId() {
		return title;
	}

	public void setIssueId(String title) {
		this.title = title;
	}

	/**
	 * These values come only through the setters: Gson skips transient fields by default, so
	 * parsing toc.json leaves json null and progress 0.
	 */
	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
}
