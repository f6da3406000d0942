/*
 * Wires a view so one callback fires when a finger goes down or a pointer hovers in, and an
 * optional second callback fires on finger up or hover exit; both listeners return false so the
 * view's own touch and hover handling still runs.
 */
package miveren.hlibs.android.touch;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import miveren.hlibs.java.Callback;

public class AirView {

    public static void Init(Callback<View> enter, View dragger) {
        Init(enter, null, dragger);
    }

    public static void Init(Callback<View> enter, Callback<View> leave, View dragger) {
        // This replaces any touch listener already set on the view, and a cancelled gesture
        // reaches neither callback.
        dragger.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                enter.invoke(dragger);
            }
            if (leave != null && event.getAction() == MotionEvent.ACTION_UP) {
                leave.invoke(dragger);
            }
            return false;
        });
        // Hover listeners exist only from API 14, so older devices get the touch callbacks alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dragger.setOnHoverListener((view, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        enter.invoke(view);
                        break;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        if (leave != null) leave.invoke(view);
                        break;
                }
                return false;
            });
        }
    }

}
