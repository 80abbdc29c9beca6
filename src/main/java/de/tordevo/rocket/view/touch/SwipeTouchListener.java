package de.tordevo.rocket.view.touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Looks for a significant move in one axis direction.
 * Once a horizontal move is detected, the following move events of the gesture are consumed.
 */
public class SwipeTouchListener implements View.OnTouchListener {
    

    /**
     * The axis stays unknown (-1) from each down until a move of the gesture past the slop decides
     * it.
     */
    private int gestureAxis               = -1; // -1: direction not yet known
    final  int horizontalState            = 0;
    final  int verticalState              = 1;
    final  int touchSlop                  = 20; // The minimal move size to determine the intent
    float downX              = 0;
    float downY              = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int action     = event.getAction();
        float moveXRaw = event.getRawX();
        float moveYRaw = event.getRawY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = moveXRaw;
                downY = moveYRaw;

                gestureAxis = -1;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                downX = 0;
                downY = 0;

                gestureAxis = -1;
                break;

            case MotionEvent.ACTION_MOVE:
                float gestureX = moveXRaw - downX;
                float gestureY = moveYRaw - downY;

                // The first move past 20 px in either axis decides the axis: horizontal when the
                // horizontal move is the longer one, vertical otherwise. Smaller moves leave it
                // unknown. It holds until the next down.
                if (gestureAxis == -1) {
                    if (Math.abs(gestureX) > touchSlop && Math.abs(gestureX) > Math.abs(gestureY)) {
                        gestureAxis = horizontalState;
                    } else if (Math.abs(gestureY) > touchSlop) {
                        gestureAxis = verticalState;
                    }
                } else {

                    // Never allow swiping if touched in another direction.
                    if (gestureAxis == horizontalState) {
                        // Consuming starts with the second move. The move that picks horizontal
                        // still returns false.
                        return true;
                    }
                }
                break;
        }
        return false;
    }

}
