/*
 * Each updateProgress call measures against the offset stored by the call before it, so calls must
 * arrive in scroll order from a single view. The direction and its running distance persist
 * between calls until a direction change or reset clears them, and the getters return whatever the
 * last call stored.
 */
package de.tordevo.rocket.view.views.shared.progress.scroll;

/**
 * Remembers the last reading progress and scroll offset of the reader and works out the scroll
 * direction from consecutive offsets. A direction only counts as scrolled after it has been kept
 * for more than SCROLL_THRESHOLD px, so small jitters do not flip the state.
 */
public class ScrollProgressTracker {

    /**
     * The distance must exceed this value, so a run of exactly 48 px still reports scrolled as
     * false.
     */
    private static final int SCROLL_THRESHOLD = 48;

    private float progress;
    private int scrollOffset;

    private int state = ScrollProgressState.STATE_DOWN;
    private int distance;

    /**
     * @param progress reading progress, 0 to 100
     * @param offset   vertical scroll offset in px
     */
    public ScrollProgressState updateProgress(float progress, int offset) {
        // The first call compares against the initial offset of 0, so an opening offset of 300
        // counts as 300 px downward.
        int delta = offset - scrollOffset;
        // An unchanged offset leaves the direction and distance as they were, but progress and
        // offset are still stored below.
        if (delta != 0) {
            int direction = delta < 0 ? ScrollProgressState.STATE_UP : ScrollProgressState.STATE_DOWN;
            // A change of direction starts a new distance count.
            if (direction != state) {
                state = direction;
                distance = 0;
            }
            // Example: offsets 0, 30 and 60 give distances of 30 and then 60, so the second step
            // reports scrolled. A step back to 50 then flips the state to STATE_UP with a distance
            // of 10.
            distance += Math.abs(delta);
        }

        this.progress = progress;
        this.scrollOffset = offset;

        return new ScrollProgressState(state, distance > SCROLL_THRESHOLD);
    }

    public float getProgress() {
        return progress;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Forgets the running scroll, so the direction has to pass the threshold again. The last
     * progress and offset are kept, because they still describe the reader's position.
     */
    public void reset() {
        state = ScrollProgressState.STATE_DOWN;
        distance = 0;
    }
}
