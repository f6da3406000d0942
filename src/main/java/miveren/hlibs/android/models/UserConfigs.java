/*
 * Holds app-wide user settings as one JSONObject cached in a static field, loaded lazily from
 * ShareStorage under "user_configs" and written back by saveConfig. Callers edit the object that
 * getConfig returns and then call saveConfig, while reloadConfig replaces the cache by re-reading
 * storage.
 */
package miveren.hlibs.android.models;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import miveren.hlibs.R;
import miveren.hlibs.android.activity.SettingActivity;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.java.JSON;

import org.json.JSONObject;

public class UserConfigs {

    /**
     * Process-wide cache, null until first loaded and shared by every caller, so edits through any
     * returned reference are seen by all before saving.
     */
    public static JSONObject userconfigs;

    /* Enable beta test */
    public static final String DEF_KEY_BETATEST = "enable_betatest";
    /* User custom config */
    public static final String DEF_KEY_UCONFIG = "user_configs";

    public static JSONObject getConfig(Context context) {
        if (userconfigs == null) {
            ShareStorage ss = new ShareStorage(context);
            userconfigs = ss.loadRef(DEF_KEY_UCONFIG);
        }
        return userconfigs;
    }

    /**
     * Unlike getConfig, always re-reads storage and replaces the cache, dropping any unsaved
     * edits.
     */
    public JSONObject reloadConfig(Context context) {
        ShareStorage ss = new ShareStorage(context);
        userconfigs = ss.loadRef(DEF_KEY_UCONFIG);
        return userconfigs;
    }

    public static void initShowMoreFeature(final Context context) {
        // The context must be an AppCompatActivity whose layout holds both views. It reveals the
        // quote text and the button, which then opens SettingActivity.
        AppCompatActivity activity = (AppCompatActivity) context;
        final View btnSet = activity.findViewById(R.id.btnOtherSettings);
        activity.findViewById(R.id.textViewShowMoreQuote).setVisibility(View.VISIBLE);
        btnSet.setVisibility(View.VISIBLE);
        btnSet.setOnClickListener(v -> context.startActivity(new Intent(context, SettingActivity.class)));
    }

    public static boolean isBetaTest(Context activity) {
        JSONObject uconfig = UserConfigs.getConfig(activity);
        return JSON.getBoolean(uconfig, DEF_KEY_BETATEST);
    }

    public static void saveConfig(Context context) {
        ShareStorage ss = new ShareStorage(context);
        // Saves whatever the static cache holds, so getConfig or reloadConfig must have loaded it
        // first.
        ss.saveRef(UserConfigs.DEF_KEY_UCONFIG,
                UserConfigs.userconfigs);
    }
}
