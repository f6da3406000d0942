/*
 * Base dialog activity that applies DayNightConfig settings once when the class loads and again in
 * each setContentView before the layout is inflated; the window then fills the width and wraps its
 * height.
 */
package miveren.hlibs.android.dialog;

import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup.LayoutParams;

import miveren.hlibs.android.daynight.DayNightConfig;

public class FullScreenDialog extends AppCompatActivity {
    static {
        DayNightConfig.getConfigMode();
    }

    @Override
    public void setContentView(int layoutResID) {
        DayNightConfig.lowAPIDayNight(this);
        super.setContentView(layoutResID);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}
