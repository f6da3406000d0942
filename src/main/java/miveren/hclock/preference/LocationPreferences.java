/*
 * Settings screen for where the weather is fetched. It shows the chosen location mode as its
 * summary and enables the city field only in city mode, refreshing both on create and on every
 * settings change while the screen is in front.
 */
package miveren.hclock.preference;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import miveren.hclock.R;
import miveren.hlibs.android.activity.HPreferenceActivity;

/**
 * Where the weather is for: this device's location, or the city typed in, which is only used
 * when the city is chosen.
 */
public class LocationPreferences extends HPreferenceActivity implements
    OnSharedPreferenceChangeListener {
  private ListPreference locationPref;
  private Preference cityPref;

  private void updateState() {
    // getEntry is the readable label of the chosen value, not the stored value.
    locationPref.setSummary(locationPref.getEntry());
    cityPref.setEnabled("city".equals(locationPref.getValue()));
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences_location);
    locationPref = (ListPreference) findPreference("weather_location");
    cityPref = findPreference("weather_location_city");
    updateState();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Paired with onResume, so the listener is registered only while the screen is in front.
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    updateState();
  }
}
