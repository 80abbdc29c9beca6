/*
 * The result object that ScrollProgressTracker.updateProgress returns. It holds the current
 * direction and whether that direction has passed the tracker's threshold; the tracker builds a
 * new one on every call.
 */
package de.tordevo.rocket.view.views.shared.progress.scroll;

/**
 * Result of one scroll update.
 */
public class ScrollProgressState {

    /**
     * These are the two values of state. STATE_DOWN is the tracker's starting value and the value
     * its reset restores.
     */
    public static final int STATE_UP = 0;
    public static final int STATE_DOWN = 1;

    /**
     * Direction of the running scroll: STATE_UP (towards the top of the article) or STATE_DOWN.
     */
    public int state;

    /**
     * True once the running scroll has moved more than the tracker's threshold in its direction.
     */
    public boolean scrolled;

    public ScrollProgressState(int state, boolean scrolled) {
        this.state = state;
        this.scrolled = scrolled;
    }
}
