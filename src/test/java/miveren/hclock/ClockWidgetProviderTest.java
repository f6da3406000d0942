/*
 * Robolectric test of a full widget redraw. It stores colours, the 12-hour setting, one calendar
 * id and a weather JSON, sets an alarm clock, registers Events as the calendar provider and
 * creates one widget. A first broadcast with no action runs before the calendar permission is
 * granted and checks the time, alarm and weather rows with no events. A second broadcast, sent
 * after the grant with ACTION_REFRESH_CALENDAR, checks how the two instances split into the
 * next-event and more-events texts and which colours they get.
 */
package miveren.hclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextClock;
import android.widget.TextView;

import miveren.hclock.util.SettingsStore;
import miveren.hclock.weather.WeatherUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetProviderTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Stands for the host's calendar provider: events of calendar "1" only. */
  public static class Events extends ContentProvider {
    /**
     * Keeps the selection arguments of the latest query, so the test can check which calendar ids
     * were asked for.
     */
    static String[] lastArgs;
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      lastArgs = args;
      MatrixCursor cursor = new MatrixCursor(projection);
      // Only calendar id 1 has instances: one an hour ahead with a location and one two hours
      // ahead with an empty location. They are added in start order because the URI, selection and
      // sort order are ignored.
      if (Arrays.asList(args).contains("1")) {
        long now = System.currentTimeMillis();
        cursor.addRow(new Object[]{"Standup", now + 3600000L, "Room 1"});
        cursor.addRow(new Object[]{"Lunch", now + 7200000L, ""});
      }
      return cursor;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  /**
   * Returns the colour of the first ForegroundColorSpan over the first character of the first
   * occurrence of part; part must occur in text.
   */
  private static int colorAt(CharSequence text, String part) {
    Spanned spanned = (Spanned) text;
    int at = text.toString().indexOf(part);
    return spanned.getSpans(at, at + 1, ForegroundColorSpan.class)[0].getForegroundColor();
  }

  @Test
  public void redrawsFromSettingsOnTheScreensBroadcasts() {
    // commit writes synchronously, so the settings are in place before the broadcast is handled.
    SettingsStore.getPreferences(app).edit()
        .putString("clock_font_color", "#FFFF4444").putBoolean("clock_am_pm_indicator", false)
        .putString("clock_alarm_font_color", "#FF33B5E5")
        .putStringSet("calendar_list", new HashSet<>(Arrays.asList("1")))
        .putString("calendar_font_color", "#FF99CC00").putString("calendar_details_font_color", "#FFAAAAAA")
        .putString("calendar_highlight_upcoming_events_font_color", "#FFFFBB33")
        .putString("calendar_highlight_upcoming_events_details_font_color", "#FF000000")
        .putString(WeatherUpdateService.WEATHER_KEY,
            "{\"city\":\"Hanoi\",\"country\":\"VN\",\"temperature\":\"28°\",\"description\":\"broken clouds\"}")
        .commit();
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // An alarm one minute ahead makes getNextAlarmClock return a value, so the alarm row is shown.
    alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 60000, null),
        PendingIntent.getBroadcast(app, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
    // Queries on the Instances URI reach Events through the calendar authority.
    Robolectric.setupContentProvider(Events.class, CalendarContract.AUTHORITY);
    int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ClockWidgetProvider.class, R.layout.clock_widget);

    // Without the calendar permission no events are read.
    app.sendBroadcast(new Intent(app, ClockWidgetProvider.class));
    // Broadcasts are delivered on the main looper, so the looper must run before the view is read.
    ShadowLooper.idleMainLooper();
    View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    TextClock time = widget.findViewById(R.id.widget_time);
    assertEquals(Color.parseColor("#FFFF4444"), time.getCurrentTextColor());
    // With clock_am_pm_indicator set to false, the a is dropped from the pattern.
    assertEquals("h:mm", time.getFormat12Hour().toString());
    TextView alarm = widget.findViewById(R.id.widget_alarm);
    assertEquals(View.VISIBLE, alarm.getVisibility());
    assertEquals(Color.parseColor("#FF33B5E5"), alarm.getCurrentTextColor());
    assertEquals("Hanoi: 28° broken clouds", ((TextView) widget.findViewById(R.id.widget_weather)).getText().toString());
    // Only the next-event text is checked here, though both event views are empty without the
    // permission.
    assertEquals("", ((TextView) widget.findViewById(R.id.widget_next_event)).getText().toString());

    shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
    app.sendBroadcast(new Intent(app, ClockWidgetProvider.class).setAction(ClockWidgetProvider.ACTION_REFRESH_CALENDAR));
    ShadowLooper.idleMainLooper();
    widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    // One chosen calendar gives one placeholder and one argument.
    assertEquals(Arrays.asList("1"), Arrays.asList(Events.lastArgs));
    CharSequence next = ((TextView) widget.findViewById(R.id.widget_next_event)).getText();
    // Standup is the earlier instance, so it becomes the next event, and its details end with its
    // location.
    assertTrue(next.toString().startsWith("Standup\n") && next.toString().endsWith(", Room 1"));
    assertEquals(Color.parseColor("#FFFFBB33"), colorAt(next, "Standup"));
    assertEquals(Color.parseColor("#FF000000"), colorAt(next, "Room 1"));
    CharSequence more = ((TextView) widget.findViewById(R.id.widget_events)).getText();
    // Lunch is the first of the more-events entries, so it has no leading newline.
    assertTrue(more.toString().startsWith("Lunch\n"));
    assertEquals(Color.parseColor("#FF99CC00"), colorAt(more, "Lunch"));
    // The first newline begins Lunch's details, so it carries the details colour.
    assertEquals(Color.parseColor("#FFAAAAAA"), colorAt(more, "\n"));
  }
}
