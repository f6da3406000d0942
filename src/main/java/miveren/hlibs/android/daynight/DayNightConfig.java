/*
 * Resolves the user's day/night choice from the shared UserConfigs JSON and applies it. On newer
 * systems it goes through AppCompat's default night mode; below Honeycomb it sets a dark activity
 * theme directly. Two boolean keys, day_night_mode_night and day_night_mode_auto, encode the three
 * modes. The resolved mode is kept in the static cachedMode so later lookups skip the JSON.
 * setMode rewrites both keys, saves the config, clears the cache and re-resolves, which also
 * reapplies the AppCompat mode.
 */
package miveren.hlibs.android.daynight;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.AppCompatDelegate;

import miveren.hlibs.R;
import miveren.hlibs.android.models.UserConfigs;
import miveren.hlibs.java.JSON;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DayNightConfig {

    /**
     * 0 means not yet resolved; any other value is one of the three mode constants and is returned
     * as is until setMode clears it.
     */
    private static int cachedMode;
    public static final int DAY_MODE = 1, NIGHT_MODE = 2, AUTO_MODE = 3;

    /**
     * Get night mode config
     *
     * @return - NIGHT_MODE, DAY_MODE, AUTO_MODE, or 0 if the user configs are not loaded
     */
    public static int getConfigMode() {
        if (cachedMode != 0)
            return cachedMode;

        if (UserConfigs.userconfigs == null)
            return 0;

        if (UserConfigs.userconfigs.has("day_night_mode_night") &&
                JSON.getBoolean(UserConfigs.userconfigs, "day_night_mode_night")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            cachedMode = NIGHT_MODE;
        }

        // This check runs after the night check and overwrites it, so when both keys are true the
        // result is AUTO_MODE.
        if (UserConfigs.userconfigs.has("day_night_mode_auto") &&
                JSON.getBoolean(UserConfigs.userconfigs, "day_night_mode_auto")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            cachedMode = AUTO_MODE;
        }

        // Neither key true, or both absent, falls back to day, so once the configs are loaded the
        // result is never 0.
        if (cachedMode == 0) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            cachedMode = DAY_MODE;
        }

        return cachedMode;
    }

    /**
     * Call before the activity inflates its views, since setTheme only affects views created
     * afterwards.
     */
    public static void lowAPIDayNight(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return;

        if (UserConfigs.userconfigs == null)
            return;

        if (UserConfigs.userconfigs.has("day_night_mode_night") &&
                JSON.getBoolean(UserConfigs.userconfigs, "day_night_mode_night")) {
            activity.setTheme(R.style.HNTheme_Dark);
            cachedMode = NIGHT_MODE;
        }

        if (UserConfigs.userconfigs.has("day_night_mode_auto") &&
                JSON.getBoolean(UserConfigs.userconfigs, "day_night_mode_auto")) {
            // Auto mode uses the local clock at this call: hours 19 through 23 and 0 through 6 get
            // the dark theme, so 06:59 is dark and 07:00 is not.
            int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (hourOfDay >= 19 || hourOfDay <= 6)
                activity.setTheme(R.style.HNTheme_Dark);
            cachedMode = AUTO_MODE;
        }

        if (cachedMode == 0) {
            cachedMode = DAY_MODE;
        }
    }

    /**
     * Both keys are written for each known mode, so at most one of them is true; an unrecognised
     * mode leaves them untouched but still saves and re-resolves.
     */
    public static void setMode(int mode, Context context) {
        try {
            switch (mode) {
                case NIGHT_MODE:
                    UserConfigs.userconfigs.put("day_night_mode_night", true);
                    UserConfigs.userconfigs.put("day_night_mode_auto", false);
                    break;
                case DAY_MODE:
                    UserConfigs.userconfigs.put("day_night_mode_auto", false);
                    UserConfigs.userconfigs.put("day_night_mode_night", false);
                    break;
                case AUTO_MODE:
                    UserConfigs.userconfigs.put("day_night_mode_auto", true);
                    UserConfigs.userconfigs.put("day_night_mode_night", false);
                    break;
            }
        } catch (JSONException ignored) {
        }

        UserConfigs.saveConfig(context);
        cachedMode = 0; //remove cache
        getConfigMode();
    }
}
