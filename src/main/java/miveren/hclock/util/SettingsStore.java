/*
 * Gives the app's default shared preferences, so the settings screens, the widget and the weather
 * service all read and write one store.
 */
package miveren.hclock.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The settings that the preference screens write and the widget and weather service read.
 */
public class SettingsStore {
  public static SharedPreferences getPreferences(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }
}
