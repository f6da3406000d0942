/*
 * Builds the about screen from an XML resource, wires a support button that opens a messenger
 * contact, and shows a fixed app info summary. A tap counter on one item acts as a hidden switch.
 * The fifth tap writes a short weather refresh interval. The sixth tap enables a developer flag
 * and, ten seconds later, asks the weather service for a forced update. While the screen is in the
 * foreground it listens for preference changes and mirrors each list preference's chosen entry
 * into its summary.
 */
package miveren.hclock.preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

import miveren.hclock.R;
import miveren.hclock.util.SettingsStore;
import miveren.hclock.weather.WeatherUpdateService;
import miveren.hlibs.android.HContext;
import miveren.hlibs.android.activity.HPreferenceActivity;
import miveren.hlibs.android.socials.Messenger;

public class AboutPreferences extends HPreferenceActivity
    implements OnSharedPreferenceChangeListener {
  /**
   * Lives only in this activity instance and is not saved, so a recreated screen starts counting
   * from zero again.
   */
  int count=0;
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences_about);
    registerButton("help_or_rp_bug", preference -> Messenger.startTelegramID(this, "example_support"));
    findPreference("key_app_info").setSummary("1.0.100/release");
    // Hidden developer toggle: repeated taps shorten the refresh interval, then enable developer features
    registerButton("tap_to_tap", preference -> {
        count++;
        if(count==5){
          SettingsStore.getPreferences(AboutPreferences.this).edit().putString("weather_refresh_interval", "1").apply();
          Toast.makeText(AboutPreferences.this,"Inteval set to 60s",Toast.LENGTH_LONG).show();
        }
        if (count == 6) {
          // Resetting here makes the sequence repeat: taps 11 and 12 act like taps 5 and 6.
          count=0;
          preference.getEditor().putBoolean("developer_feature",true).apply();
          Toast.makeText(AboutPreferences.this,"Demo developer feature enabled. Countdown 10s!",Toast.LENGTH_LONG).show();
          // Posts to the main looper with a 10 000 ms delay; the runnable runs whether or not the
          // user is still on this screen.
          new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
              Intent i = new Intent(AboutPreferences.this, WeatherUpdateService.class);
              i.setAction("miveren.lockclock" + ".action.FORCE_WEATHER_UPDATE");
              HContext.startBackgroudService(AboutPreferences.this, i);
            }
          },10*1000);
        }
    });
  }

  @Override
  public void onPause() {
    super.onPause();
    // Unregistering on pause pairs with the registration in onResume, so summaries only follow
    // changes made while this screen is visible.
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
    // findPreference returns null for keys not on this screen, and the instanceof test then skips
    // them; for example, the tap handler's write to weather_refresh_interval only changes a
    // summary if that key is part of this screen.
    Preference pref = findPreference(key);
    if (pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference) pref;
      pref.setSummary(listPref.getEntry());
    }
  }
}
