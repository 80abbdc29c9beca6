/*
 * Read-only holder of one favourite flag for an article id; Gson sets both fields, and there are
 * no setters.
 */
package de.tordevo.rocket.model.data2;

/**
 * One favourites entry of the JavaScript favouritesstore call, filled by Gson. The keys match the
 * objects sent back by JSBridgeManager.favouritesupdate.
 */
public class IssueRef {

	/** The article's digas id. */
	private String id;
	private boolean isFavourite;

	public IssueRef() {
	}

	public String getId() {
		return id;
	}

	public boolean isFavourite() {
		return isFavourite;
	}
}
