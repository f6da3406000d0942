/*
 * Shows calendar settings: a multi-select list filled at runtime with the device's calendars, plus
 * four font color lists whose summaries show the chosen entry. On Android 6.0 and later it first
 * needs READ_CALENDAR. Without that permission, onCreate requests it and stops early, and a
 * granted result recreates the activity so onCreate runs again with access. While in the
 * foreground, each preference change updates a list summary if the key belongs to a list
 * preference, then broadcasts a calendar refresh to the widget provider.
 */
package miveren.hclock.preference;

import static android.Manifest.permission.READ_CALENDAR;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.provider.CalendarContract.Calendars;

import miveren.hclock.ClockWidgetProvider;
import miveren.hclock.R;
import miveren.hlibs.android.activity.HPreferenceActivity;

import java.util.ArrayList;
import java.util.List;

public class CalendarPreferences extends HPreferenceActivity implements
    OnSharedPreferenceChangeListener {
  private ListPreference calendarFontColorPref, calendarDetailsFontColorPref, upcomingFontColorPref, upcomingDetailsFontColorPref;
  /**
   * Reads the calendar provider into two parallel arrays: entries holds the display names shown to
   * the user and entryValues holds the matching calendar IDs as strings, so the multi-select
   * stores IDs rather than names.
   */
  private static class CalendarList {
    private static Uri calendarsUri = Calendars.CONTENT_URI;
    private static String[] projection = new String[]{Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME};
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;

    private CalendarList(List<CharSequence> entries, List<CharSequence> entryValues) {
      this.entries = entries.toArray(new CharSequence[entries.size()]);
      this.entryValues = entryValues.toArray(new CharSequence[entryValues.size()]);
    }

    static CalendarList loadCalendars(Context context) {
      List<CharSequence> entries = new ArrayList<>();
      List<CharSequence> entryValues = new ArrayList<>();
      final ContentResolver contentResolver = context.getContentResolver();
      // The query may return null; then both lists stay empty and an empty CalendarList is
      // returned.
      final Cursor cursor = contentResolver.query(calendarsUri, projection, null, null, null);
      if (cursor != null) {
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
        // runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          // Columns are read by index in projection order: 0 is _ID and 1 is the display name.
          final String calendarID = cursor.getString(0);
          final String calendarDisplayName = cursor.getString(1);
          entryValues.add(calendarID);
          entries.add(calendarDisplayName);
          cursor.moveToNext();
        }
        cursor.close();
      }
      return new CalendarList(entries, entryValues);
    }

    CharSequence[] getEntries() {
      return entries;
    }

    CharSequence[] getEntryValues() {
      return entryValues;
    }
  }

  /**
   * Each field is null until onCreate reaches its assignment, or stays null if its key is absent
   * from the XML, hence the checks.
   */
  private void updateSummaries(){
    if (calendarFontColorPref != null) {
      calendarFontColorPref.setSummary(calendarFontColorPref.getEntry());
    }
    if (calendarDetailsFontColorPref != null) {
      calendarDetailsFontColorPref.setSummary(calendarDetailsFontColorPref.getEntry());
    }
    if (upcomingFontColorPref != null) {
      upcomingFontColorPref.setSummary(upcomingFontColorPref.getEntry());
    }
    if (upcomingDetailsFontColorPref != null) {
      upcomingDetailsFontColorPref.setSummary(upcomingDetailsFontColorPref.getEntry());
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences_calendar);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      if (checkSelfPermission(READ_CALENDAR)
          != PackageManager.PERMISSION_GRANTED) {
        String[] permissions = new String[1];
        permissions[0] = READ_CALENDAR;
        // 10101 is the request code that onRequestPermissionsResult matches before recreating.
        requestPermissions(permissions, 10101);
        // Returning here skips filling calendar_list and the color fields on this pass; a grant
        // recreates the screen, whose onCreate then fills them.
        return;
      }
    MultiSelectListPreference calendarList = (MultiSelectListPreference) findPreference("calendar_list");
    CalendarList calendars = CalendarList.loadCalendars(this);
    // Entries and values come from the same load, so index i of both arrays refers to one
    // calendar.
    calendarList.setEntries(calendars.getEntries());
    calendarList.setEntryValues(calendars.getEntryValues());
    calendarFontColorPref = (ListPreference) findPreference("calendar_font_color");
    calendarDetailsFontColorPref = (ListPreference) findPreference("calendar_details_font_color");
    upcomingFontColorPref = (ListPreference) findPreference("calendar_highlight_upcoming_events_font_color");
    upcomingDetailsFontColorPref = (ListPreference) findPreference("calendar_highlight_upcoming_events_details_font_color");
    updateSummaries();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Recreates only when the first result is a grant; a denial or an empty result array leaves
    // the screen without the calendar list filled.
    if (requestCode == 10101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      recreate();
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

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Works even when the color fields are null, since it looks the preference up by key each
    // time.
    Preference pref = findPreference(key);
    if (pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference) pref;
      pref.setSummary(listPref.getEntry());
    }
    // The broadcast goes out for every changed key, not only list ones, and is addressed
    // explicitly to ClockWidgetProvider with a refresh-calendar action.
    Intent i = new Intent(this, ClockWidgetProvider.class);
    i.setAction("miveren.lockclock" + ".action.REFRESH_CALENDAR");
    sendBroadcast(i);
  }
}
