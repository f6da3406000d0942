/*
 * Gesture-based back navigation: attached as a view's touch listener, it runs an action, by
 * default finishing the activity, when a fling starts within 100 px of the left edge and moves
 * mostly rightward.
 */
package miveren.hlibs.android.touch;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Enable Activity to respond to Touch event.
 * Use to enable swipe to back on Activity.
 */
public class SwipeBack implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    private Runnable finishAction;

    public SwipeBack(Activity activity) {
        gestureDetector = new GestureDetector(activity, new GestureListener());
        finishAction = activity::finish;
    }

    public SwipeBack(Context context, Runnable action) {
        gestureDetector = new GestureDetector(context, new GestureListener());
        finishAction = action;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming ACTION_DOWN keeps the rest of the gesture arriving, which the detector
            // needs before it can report a fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) return true;
            // Example: a fling from x = 40 to x = 300 with 20 px of vertical drift runs the
            // action; one starting at x = 150, or ending left of its start, is ignored.
            if (e1.getX() >= 100) return true;
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            if (Math.abs(diffX) > Math.abs(diffY)) {
                // The 1 px and 1 px/s thresholds accept almost any horizontal fling.
                if (Math.abs(diffX) > 1 && Math.abs(velocityX) > 1) {
                    if (diffX > 0) { // Right
                        finishAction.run();
                    }
                }
            }
            return true;
        }

    }
}
