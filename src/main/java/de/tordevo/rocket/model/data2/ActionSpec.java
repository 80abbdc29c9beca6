/*
 * Holds the fields Gson reads from the openMultimedia payload; callers choose the behaviour by
 * type and read the rest through getters, with no setters.
 */
package de.tordevo.rocket.model.data2;

/**
 * The payload of the JavaScript openMultimedia call, filled by Gson. The field names are the JSON
 * keys.
 */
public class ActionSpec {

	/** "picture", "slideshow", "internal_webview", "external_webview", "audio" or "video". */
	private String type;
	/**
	 * The local media: a path for "picture" and the media types, the list of pictures (a JSON
	 * array) for "slideshow". Object so that the array survives.
	 */
	private Object target;
	/** An online URL; may be null. */
	private String url;
	/** What opened the link: "textlink" or "mzt". */
	private String trigger;

	public ActionSpec() {
	}

	public String getType() {
		return type;
	}

	/**
	 * Gson fills an Object field with a String for a JSON string and a List for a JSON array, so
	 * the runtime type must be checked before casting.
	 */
	public Object getTarget() {
		return target;
	}

	public String getUrl() {
		return url;
	}

	public String getTrigger() {
		return trigger;
	}
}
