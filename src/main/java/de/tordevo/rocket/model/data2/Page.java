/*
 * Holds one publication's label, filter key, volume, year list and checked state, filled through
 * setters by the list parser or from a table row. visible starts true, so a publication with no
 * stored state counts as checked.
 */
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
	private String periodical;
	/** {@code <volume>} / volume. */
	private String volume;
	/** {@code <jahrgaenge>}: the volumes (years); may be null. */
	private ArrayList<String> years;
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

	public String getPeriodical() {
		return periodical;
	}

	public void setPeriodical(String periodical) {
		this.periodical = periodical;
	}

	public String getVolume() {
		return volume;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	/**
	 * Returns the list itself, not a copy, or null when the reply had no years.
	 */
	public ArrayList<String> getYears() {
		return years;
	}

	public void setYears(ArrayList<String> years) {
		this.years = years;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
