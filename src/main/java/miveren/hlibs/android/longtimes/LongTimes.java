/*
 * Wraps Android calls whose API changed between platform releases. Each method checks the running
 * SDK level and picks either the older deprecated call or its replacement, so callers use one
 * signature on every device.
 */
package miveren.hlibs.android.longtimes;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;
import android.widget.EditText;
import android.widget.TextView;

public class LongTimes {

    @SuppressWarnings("deprecation")
    public static int getByteCount(Bitmap bitmap) {
        // Before API 12 there is no getByteCount, so the size is derived as row stride times
        // height; for example, 400 bytes per row and 300 rows give 120000.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
        return bitmap.getByteCount();
    }

    @SuppressWarnings("deprecation")
    public static boolean getScreenOn(PowerManager pm) {
        // isInteractive exists only from API 20, so older releases fall back to isScreenOn.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return pm.isScreenOn();
        }
        return pm.isInteractive();
    }

    @SuppressWarnings("deprecation")
    public static void setTextHtml(TextView view, String content) {
        // From API 24 the overload that takes flags is used, and legacy mode keeps the block
        // spacing of the single-argument form used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
        } else {
            view.setText(Html.fromHtml(content));
        }
    }

    @SuppressWarnings("deprecation")
    public static void setTextHtml(EditText view, String content) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
        } else {
            view.setText(Html.fromHtml(content));
        }
    }
}
