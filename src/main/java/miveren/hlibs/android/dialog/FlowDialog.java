/*
 * Base activity for dialog-styled screens whose window wraps its content in both width and height,
 * set again on every setContentView call. On API 11 and up it turns off finishing on outside
 * touches, and on older APIs it clears outside-touch watching instead.
 */
package miveren.hlibs.android.dialog;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;

public class FlowDialog extends AppCompatActivity {
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // In honeycomb and higher APIs : setFinishOnTouchOutside
            setFinishOnTouchOutside(false);
        } else {
            // In lower APIs : stop watching touches outside the window
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
    }
}
