/*
 * Describes one rectangle by x, y, width and height, plus the event kinds the page takes over
 * inside it; Gson sets all values and they are only read here.
 */
package de.tordevo.rocket.model.data2;

import java.util.ArrayList;

/**
 * A page area that handles its own touch events (JavaScript preventNativeEvents), filled by Gson.
 * Coordinates are CSS pixels.
 */
public class HotSpot {

	private float x;
	private float y;
	private float width;
	private float height;
	/** The events the page handles: "all", "tap", "hpan" or "vpan". */
	private ArrayList<String> events = new ArrayList<>();

	public HotSpot() {
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	/**
	 * Stays empty, not null, when the JSON has no events key, because the initializer runs in the
	 * no-arg constructor Gson uses.
	 */
	public ArrayList<String> getEvents() {
		return events;
	}
}
