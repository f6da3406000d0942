/*
 * Builds the home-screen clock widget as RemoteViews and pushes it to every placed instance of
 * this provider. A redraw starts from the widget framework's update broadcasts, from an intent
 * with no action (the weather service sends one after storing new weather), or from
 * ACTION_REFRESH_CALENDAR, and each one rebuilds the whole view from the shared settings.
 * buildViews reads the clock colours and 12-hour format, the next system alarm, up to MAX_EVENTS
 * calendar instances through setEvents, and the stored weather JSON. No state is kept between
 * updates, so a changed setting shows on the next redraw.
 */
package miveren.hclock;

import android.Manifest;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract.Instances;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RemoteViews;

import miveren.hclock.util.SettingsStore;
import miveren.hclock.weather.WeatherData;
import miveren.hclock.weather.WeatherSource.WeatherInfo;
import miveren.hclock.weather.WeatherUpdateService;
import miveren.hlibs.android.HContext;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

/**
 * The home-screen clock: time, next alarm, coming events of the chosen calendars and the last
 * weather, redrawn from the settings on every update and on the settings screens' broadcasts.
 */
public class ClockWidgetProvider extends AppWidgetProvider {
  public static final String ACTION_REFRESH_CALENDAR = "miveren.lockclock.action.REFRESH_CALENDAR";
  /**
   * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. Instances that begin
   * between now and this far ahead are queried.
   */
  private static final long EVENT_WINDOW = 7L * 24 * 60 * 60 * 1000;
  /**
   * The first instance fills widget_next_event, so at most four instances go to widget_events.
   */
  private static final int MAX_EVENTS = 5;

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // An explicit intent with no action reaches here as null and redraws in the same way as the
    // refresh action. Every other intent, including the framework's update and enable broadcasts,
    // goes to AppWidgetProvider, which calls onUpdate or onEnabled.
    if (action == null || ACTION_REFRESH_CALENDAR.equals(action)) {
      AppWidgetManager manager = AppWidgetManager.getInstance(context);
      // Takes all instance ids of this provider rather than any ids in the intent. With no
      // instance placed the array is empty and nothing happens.
      onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, ClockWidgetProvider.class)));
    } else {
      super.onReceive(context, intent);
    }
  }

  /**
   * The first placed widget fetches the weather, which then keeps its own schedule.
   */
  @Override
  public void onEnabled(Context context) {
    Intent intent = new Intent(context, WeatherUpdateService.class).setAction(WeatherUpdateService.ACTION_FORCE_UPDATE);
    HContext.startBackgroudService(context, intent);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
    for (int id : appWidgetIds) {
      // Each instance gets its own freshly built view, so the settings and the calendar are read
      // once per instance.
      manager.updateAppWidget(id, buildViews(context));
    }
  }

  /**
   * Sets every text, colour and visibility on each call, because updateAppWidget replaces the
   * whole view an instance showed before.
   */
  static RemoteViews buildViews(Context context) {
    SharedPreferences prefs = SettingsStore.getPreferences(context);
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.clock_widget);
    views.setTextColor(R.id.widget_time, color(prefs, "clock_font_color"));
    // setCharSequence calls TextClock's setFormat12Hour by name, so widget_time must stay a
    // TextClock. With the AM/PM setting off, 13:05 shows as 1:05 instead of 1:05 PM.
    views.setCharSequence(R.id.widget_time, "setFormat12Hour",
        prefs.getBoolean("clock_am_pm_indicator", true) ? "h:mm a" : "h:mm");
    views.setCharSequence(R.id.widget_time, "setFormat24Hour", "H:mm");

    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Null when no alarm clock is set. The alarm row is then hidden and its text and colour are
    // left alone.
    AlarmManager.AlarmClockInfo alarm = alarms.getNextAlarmClock();
    views.setViewVisibility(R.id.widget_alarm, alarm == null ? View.GONE : View.VISIBLE);
    if (alarm != null) {
      // Uses the user's 12- or 24-hour time format, not the widget's own patterns.
      views.setTextViewText(R.id.widget_alarm, DateFormat.getTimeFormat(context).format(new Date(alarm.getTriggerTime())));
      views.setTextColor(R.id.widget_alarm, color(prefs, "clock_alarm_font_color"));
    }

    setEvents(context, prefs, views);

    // Null when no weather has been stored yet or the stored text is not valid JSON; the weather
    // row is then hidden.
    WeatherInfo weather = WeatherData.fromJSON(prefs.getString(WeatherUpdateService.WEATHER_KEY, null));
    views.setViewVisibility(R.id.widget_weather, weather == null ? View.GONE : View.VISIBLE);
    if (weather != null) {
      // For example, city Hanoi, temperature 28° and description broken clouds give Hanoi: 28°
      // broken clouds.
      views.setTextViewText(R.id.widget_weather, weather.city + ": " + weather.temperature + " " + weather.description);
    }
    return views;
  }

  /**
   * The next event in the highlight colours, the ones after it in the calendar colours.
   */
  private static void setEvents(Context context, SharedPreferences prefs, RemoteViews views) {
    SpannableStringBuilder next = new SpannableStringBuilder();
    SpannableStringBuilder more = new SpannableStringBuilder();
    // Holds the stored calendar ids. An empty set or a missing READ_CALENDAR grant skips the
    // query, and both event views are then set to empty text, which clears any earlier events.
    Set<String> calendars = prefs.getStringSet("calendar_list", Collections.<String>emptySet());
    if (!calendars.isEmpty() && context.checkCallingOrSelfPermission(Manifest.permission.READ_CALENDAR)
        == PackageManager.PERMISSION_GRANTED) {
      long now = System.currentTimeMillis();
      Uri.Builder uri = Instances.CONTENT_URI.buildUpon();
      // The Instances URI takes the window's start and end, in milliseconds, as path segments.
      ContentUris.appendId(uri, now);
      ContentUris.appendId(uri, now + EVENT_WINDOW);
      // Makes one placeholder per chosen calendar: three ids give ?,?,? and the ids go in as
      // selection arguments in set order.
      String marks = TextUtils.join(",", Collections.nCopies(calendars.size(), "?"));
      Cursor cursor = context.getContentResolver().query(uri.build(),
          new String[]{Instances.TITLE, Instances.BEGIN, Instances.EVENT_LOCATION},
          Instances.CALENDAR_ID + " IN (" + marks + ")", calendars.toArray(new String[0]),
          Instances.BEGIN + " ASC");
      // The resolver may return null, and both views then end up empty.
      if (cursor != null) {
        // Column indexes follow the projection: 0 is the title, 1 the begin time, 2 the location.
        // Rows are sorted by start time, so i is 0 for the soonest instance.
        for (int i = 0; i < MAX_EVENTS && cursor.moveToNext(); i++) {
          Date begin = new Date(cursor.getLong(1));
          // Builds the date, then the time, then the location after a comma when there is one; an
          // instance without a location ends at its time.
          String details = DateFormat.getDateFormat(context).format(begin) + " "
              + DateFormat.getTimeFormat(context).format(begin)
              + (TextUtils.isEmpty(cursor.getString(2)) ? "" : ", " + cursor.getString(2));
          if (i == 0) {
            append(next, cursor.getString(0), color(prefs, "calendar_highlight_upcoming_events_font_color"));
            append(next, "\n" + details, color(prefs, "calendar_highlight_upcoming_events_details_font_color"));
          } else {
            // The first entry of widget_events has no newline before it, and each later entry
            // starts a new line after the previous details. Three instances A, B and C give next
            // as A plus its details, and more as B, its details, C and its details on four lines.
            append(more, (i > 1 ? "\n" : "") + cursor.getString(0), color(prefs, "calendar_font_color"));
            append(more, "\n" + details, color(prefs, "calendar_details_font_color"));
          }
        }
        cursor.close();
      }
    }
    views.setTextViewText(R.id.widget_next_event, next);
    views.setTextViewText(R.id.widget_events, more);
  }

  private static void append(SpannableStringBuilder text, String part, int color) {
    int start = text.length();
    text.append(part);
    // The span covers only the part just appended and is exclusive at both ends, so it does not
    // grow over text appended later.
    text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  private static int color(SharedPreferences prefs, String key) {
    // A missing setting falls back to opaque white. A string that Color.parseColor cannot read
    // throws IllegalArgumentException.
    return Color.parseColor(prefs.getString(key, "#FFFFFFFF"));
  }
}
