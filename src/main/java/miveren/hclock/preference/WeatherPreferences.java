/*
 * Settings screen for the weather refresh interval and service. A list preference shows its chosen
 * entry as its summary: the interval's is set once on create, and any list whose value changes
 * while the screen is in front is updated again. An interval change reschedules the next weather
 * run at once.
 */
package miveren.hclock.preference;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import miveren.hclock.R;
import miveren.hclock.weather.WeatherUpdateService;
import miveren.hlibs.android.activity.HPreferenceActivity;

/**
 * Weather refresh interval and the weather service; a new interval reschedules the next update.
 */
public class WeatherPreferences extends HPreferenceActivity implements
    OnSharedPreferenceChangeListener {
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences_weather);
    ListPreference interval = (ListPreference) findPreference("weather_refresh_interval");
    interval.setSummary(interval.getEntry());
  }

  @Override
  public void onPause() {
    super.onPause();
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Null for keys that are not on this screen, which the instanceof check skips.
    Preference pref = findPreference(key);
    if (pref instanceof ListPreference) {
      pref.setSummary(((ListPreference) pref).getEntry());
    }
    if ("weather_refresh_interval".equals(key)) {
      // Replaces the pending run, so the new interval counts from now.
      WeatherUpdateService.schedule(this);
    }
  }
}
