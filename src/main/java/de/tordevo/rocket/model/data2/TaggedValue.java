/*
 * Packs a reading position into one "key|value|scrollPosition" string and reads it back.
 * Pattern.quote is needed because "|" means alternation in a regex.
 */
package de.tordevo.rocket.model.data2;

import java.util.regex.Pattern;

/**
 * Where reading stopped: issue key, digas id and scroll position. Stored as text in the recent
 * issue preference ({@link #toString()} and {@link #TaggedValue(String)}) and read from the issues
 * table.
 */
public class TaggedValue {

	/** Separates the parts of the stored text; appears in no issue key or digas id. */
	private static final String SEPARATOR = "|";

	/** The issue key. */
	public String key;
	/** The digas id; "0" or "" when reading has not started. */
	public String value;
	/** The scroll position. */
	public float scrollPosition;

	public TaggedValue() {
	}

	public TaggedValue(String key, String value, float scrollPosition) {
		this.key = key;
		this.value = value;
		this.scrollPosition = scrollPosition;
	}

	/**
	 * Reads the text written by {@link #toString()}. Empty text leaves key null; a missing value
	 * stays null and a missing or unreadable scroll position 0.
	 */
	public TaggedValue(String serialized) {
		if (serialized == null || serialized.length() == 0) {
			return;
		}
		// The -1 limit keeps trailing empty parts: "x_2019_12||" splits into "x_2019_12", "" and
		// "". value then becomes "", and parsing "" as a float fails, leaving 0.
		String[] parts = serialized.split(Pattern.quote(SEPARATOR), -1);
		key = parts[0];
		if (parts.length > 1) {
			value = parts[1];
		}
		if (parts.length > 2) {
			try {
				scrollPosition = Float.parseFloat(parts[2]);
			} catch (NumberFormatException e) {
				scrollPosition = 0f;
			}
		}
	}

	/**
	 * key|value|scrollPosition; a null part is written as "null".
	 */
	@Override
	public String toString() {
		// Key "x_2019_12", value "123" and position 0.5 give "x_2019_12|123|0.5". A null value is
		// written as "null" and read back as the text "null", not as null.
		return key + SEPARATOR + value + SEPARATOR + scrollPosition;
	}
}
