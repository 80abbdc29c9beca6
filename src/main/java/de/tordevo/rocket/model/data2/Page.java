package de.tordevo.rocket.model.data2;

import java.util.ArrayList;

/**
 * A publication (periodical) used as an archive filter, from the publication list or the
 * publication table.
 */
public class Page {

	/** {@code <name>} / name: the label shown. */
	private String name;
	/** {@code <periodicalcode>} / periodical: the filter key. */
	private String url;
	/** {@code <volume>} / volume. */
	private String thumbnail;
	/** {@code <jahrgaenge>}: the volumes (years); may be null. */
	private ArrayList<String> tags;
	/** is_checked: the filter is on. On until the user turns it off. */
	private boolean visible = true;

	public Page() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public void setTags(ArrayList<String> tags) {
		this.tags = tags;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
