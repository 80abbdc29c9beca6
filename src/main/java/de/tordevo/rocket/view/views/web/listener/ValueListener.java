/*
 * A single abstract method makes this usable as a lambda. Progress arrives as a float percentage
 * and distance as whole pixels.
 */
package de.tordevo.rocket.view.views.web.listener;

/**
 * Receives the scroll state of a web view: the progress in percent and the scroll distance in
 * pixels.
 */
public interface ValueListener {

    void onValueChanged(float progress, int distance);
}
