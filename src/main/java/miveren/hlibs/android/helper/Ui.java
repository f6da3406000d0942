/*
 * Wraps main-thread posting and short or long toasts; postOnUi and r both post the runnable to a
 * Handler on the main Looper, so it runs later on the main thread even when called from it.
 */
package miveren.hlibs.android.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Ui {

    /*
     * will run on ui
     */
    public static void postOnUi(final Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /*
     * on ui thread
     */
    public static void r(final Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    public static void showToast(Context context, int id) {
        showToast(context, context.getString(id));
    }

    public static void showToast(Context context, String message) {
        // Toast.makeText needs a thread with a Looper; showUiToast posts the same call to the main
        // thread for callers on other threads.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showUiToast(Context context, String message) {
        postOnUi(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    public static void showUiToast(Context context, String message, boolean isLong) {
        postOnUi(() -> Toast.makeText(context, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }
}
