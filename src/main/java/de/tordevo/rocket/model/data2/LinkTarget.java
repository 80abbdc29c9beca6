/*
 * Read-only navigate payload; callers branch on type and read target as a digas id or "home".
 */
package de.tordevo.rocket.model.data2;

/**
 * The payload of the JavaScript navigate call, filled by Gson.
 */
public class LinkTarget {

	/** "article" or "page". */
	private String type;
	/** A digas id, or "home". */
	private String target;

	public LinkTarget() {
	}

	public String getType() {
		return type;
	}

	public String getTarget() {
		return target;
	}
}
