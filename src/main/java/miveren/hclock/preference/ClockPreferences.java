/*
 * Shows clock settings from an XML resource. It keeps the two font color lists' summaries in step
 * with their chosen entries, and enables the AM/PM indicator checkbox only when the device uses
 * 12-hour time. While in the foreground, any preference change refreshes a list summary and sends
 * an explicit broadcast to the widget provider.
 */
package miveren.hclock.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.format.DateFormat;

import miveren.hclock.ClockWidgetProvider;
import miveren.hclock.R;
import miveren.hlibs.android.activity.HPreferenceActivity;

public class ClockPreferences extends HPreferenceActivity implements
    OnSharedPreferenceChangeListener{
  private ListPreference clockFontColorPref, alarmFontColorPref;
  private CheckBoxPreference amPmIndicatorPref;
  /**
   * Set to this activity in onCreate before updateAmPmEnabled reads it; both the format check and
   * the change broadcast rely on it.
   */
  private Context context;

  private void updateAmPmEnabled() {
    // Checked only from onCreate, so switching the system's 24-hour setting while this screen is
    // open shows up only after the screen is created again.
    boolean is24 = DateFormat.is24HourFormat(context);
    if (is24) {
      amPmIndicatorPref.setEnabled(false);
    } else {
      amPmIndicatorPref.setEnabled(true);
    }
  }

  /**
   * Shows each list's current entry as its summary at startup; later changes are handled by
   * onSharedPreferenceChanged.
   */
  private void updateSummaries(){
    if (clockFontColorPref != null) {
      clockFontColorPref.setSummary(clockFontColorPref.getEntry());
    }
    if (alarmFontColorPref != null) {
      alarmFontColorPref.setSummary(alarmFontColorPref.getEntry());
    }
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences_clock);
    context = this;
    clockFontColorPref = (ListPreference) findPreference("clock_font_color");
    alarmFontColorPref = (ListPreference) findPreference("clock_alarm_font_color");
    amPmIndicatorPref = (CheckBoxPreference) findPreference("clock_am_pm_indicator");
    updateSummaries();
    updateAmPmEnabled();
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onPause() {
    super.onPause();
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onResume() {
    super.onResume();
    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Preference pref = findPreference(key);
    if (pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference) pref;
      pref.setSummary(listPref.getEntry());
    }
    // The intent carries no action, only the explicit provider component, so the receiver gets it
    // with a null action.
    Intent intent = new Intent(context, ClockWidgetProvider.class);
    context.sendBroadcast(intent);
  }
}
