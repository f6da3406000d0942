/*
 * Drives the clock, calendar, about, weather, location and notify preference screens under
 * Robolectric. It checks that list summaries follow the chosen value, that changes land in the
 * SettingsStore preferences and send a broadcast to ClockWidgetProvider, and that screens reach
 * system services such as permissions, alarms, toasts and started services. Each test builds an
 * activity with setup(), finds preferences by key and acts on them, then reads what the shadowed
 * application recorded. The lastBroadcast and tap helpers read the newest recorded broadcast and
 * fire a preference's click listener without any view.
 */
package miveren.hclock.preference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.provider.CalendarContract;
import android.provider.Settings;

import miveren.hclock.ClockWidgetProvider;
import miveren.hclock.util.SettingsStore;
import miveren.hclock.weather.WeatherUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  /**
   * The shadow of this application records every broadcast, started activity and started service
   * the screens produce, so most assertions read from it.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /** Stands for the host's calendar provider: two calendars. */
  public static class Calendars extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Ignores the uri, selection and sort and always returns the same two rows, putting the id
     * first and the name second into whatever projection the caller passes; a projection without
     * exactly two columns would make addRow throw.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      MatrixCursor cursor = new MatrixCursor(projection);
      cursor.addRow(new Object[]{"1", "Home"});
      cursor.addRow(new Object[]{"2", "Work"});
      return cursor;
    }
    /**
     * The screens only read calendars, so every other provider method does nothing and returns
     * null or zero.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  /**
   * Returns the most recently sent broadcast; if none has been sent, size() - 1 is -1 and get
   * throws.
   */
  private Intent lastBroadcast() {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    return sent.get(sent.size() - 1);
  }

  @Test
  public void clockColoursAndAmPm() {
    // Forces 24-hour mode before the screen is built, which is why the AM/PM checkbox starts
    // disabled.
    Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
    ActivityController<ClockPreferences> first = Robolectric.buildActivity(ClockPreferences.class).setup();
    ClockPreferences screen = first.get();
    ListPreference color = (ListPreference) screen.findPreference("clock_font_color");
    // With nothing stored, the colour list's default value maps to the White entry.
    assertEquals("White", color.getSummary());
    assertFalse(screen.findPreference("clock_am_pm_indicator").isEnabled());
    // setValue both stores the raw colour string and refreshes the summary to the matching entry
    // name, Red here.
    color.setValue("#FFFF4444");
    assertEquals("Red", color.getSummary());
    assertEquals("#FFFF4444", SettingsStore.getPreferences(app).getString("clock_font_color", null));
    // Every colour change also sends an explicit broadcast addressed to the widget provider class.
    assertEquals(ClockWidgetProvider.class.getName(), lastBroadcast().getComponent().getClassName());
    ((ListPreference) screen.findPreference("clock_alarm_font_color")).setValue("#FF33B5E5");
    assertEquals("Blue", screen.findPreference("clock_alarm_font_color").getSummary());

    // The 12/24 setting is read when a screen is set up, so a second screen is built after the
    // setting changes to 12.
    first.pause();
    Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
    ClockPreferences twelve = Robolectric.buildActivity(ClockPreferences.class).setup().get();
    CheckBoxPreference amPm = (CheckBoxPreference) twelve.findPreference("clock_am_pm_indicator");
    assertTrue(amPm.isEnabled());
    // Counting broadcasts before the toggle lets the check prove that unchecking sends exactly one
    // more.
    int before = shadowOf(app).getBroadcastIntents().size();
    amPm.setChecked(false);
    assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
  }

  @Test
  public void calendarAsksPermissionThenListsCalendars() {
    // READ_CALENDAR is not granted yet, so setup requests it and the calendar list has no entries.
    ActivityController<CalendarPreferences> opened = Robolectric.buildActivity(CalendarPreferences.class).setup();
    CalendarPreferences refused = opened.get();
    assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR},
        shadowOf(refused).getLastRequestedPermission().requestedPermissions);
    assertEquals(0, ((MultiSelectListPreference) refused.findPreference("calendar_list")).getEntries().length);

    // The two-row provider must be registered under the calendar authority before the permission
    // result is replayed, because that is when the screen queries it.
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
    Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
    // Replays the callback with request code 10101 and result 0, which is
    // PackageManager.PERMISSION_GRANTED; idling the main looper then runs any work the screen
    // posted.
    refused.onRequestPermissionsResult(10101, new String[]{Manifest.permission.READ_CALENDAR}, new int[]{0});
    ShadowLooper.idleMainLooper();
    CalendarPreferences screen = opened.get();
    MultiSelectListPreference list = (MultiSelectListPreference) screen.findPreference("calendar_list");
    // Entries come from the provider's name column and entry values from its id column, in row
    // order.
    assertArrayEquals(new CharSequence[]{"Home", "Work"}, list.getEntries());
    assertArrayEquals(new CharSequence[]{"1", "2"}, list.getEntryValues());
    // Each calendar colour list starts with a non-null summary equal to its current entry, so
    // every one has a default value.
    for (String key : new String[]{"calendar_font_color", "calendar_details_font_color",
        "calendar_highlight_upcoming_events_font_color", "calendar_highlight_upcoming_events_details_font_color"}) {
      ListPreference pref = (ListPreference) screen.findPreference(key);
      assertEquals(pref.getEntry(), pref.getSummary());
      assertNotNull(pref.getSummary());
    }
    ((ListPreference) screen.findPreference("calendar_font_color")).setValue("#FF99CC00");
    assertEquals("Green", screen.findPreference("calendar_font_color").getSummary());
    // A calendar colour change sends the refresh-calendar action, still addressed to the widget
    // provider.
    Intent refresh = lastBroadcast();
    assertEquals(ClockWidgetProvider.ACTION_REFRESH_CALENDAR, refresh.getAction());
    assertEquals(ClockWidgetProvider.class.getName(), refresh.getComponent().getClassName());
  }

  /**
   * Calls the click listener directly instead of clicking a view; a preference without a listener
   * would throw NullPointerException here.
   */
  private static void tap(Preference pref) {
    pref.getOnPreferenceClickListener().onPreferenceClick(pref);
  }

  @Test
  public void aboutHelpVersionAndHiddenTaps() {
    AboutPreferences screen = Robolectric.buildActivity(AboutPreferences.class).setup().get();
    // The help entry starts an ACTION_VIEW intent whose data ends with example_support.
    tap(screen.findPreference("help_or_rp_bug"));
    Intent help = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, help.getAction());
    assertTrue(help.getDataString().endsWith("example_support"));
    assertEquals("1.0.100/release", screen.findPreference("key_app_info").getSummary());

    Preference taps = screen.findPreference("tap_to_tap");
    SharedPreferences prefs = SettingsStore.getPreferences(app);
    // The hidden entry counts taps. Four taps change nothing, the fifth stores a refresh interval
    // of "1" and shows a toast, and the sixth turns developer_feature on and starts a countdown.
    for (int i = 0; i < 4; i++) tap(taps);
    assertNull(prefs.getString("weather_refresh_interval", null));
    tap(taps);
    assertEquals("1", prefs.getString("weather_refresh_interval", null));
    assertEquals("Inteval set to 60s", ShadowToast.getTextOfLatestToast());
    tap(taps);
    assertTrue(prefs.getBoolean("developer_feature", false));
    assertEquals("Demo developer feature enabled. Countdown 10s!", ShadowToast.getTextOfLatestToast());
    // Advances the main looper 9 s, one second short of the 10 s countdown, so the forced weather
    // update must not have started yet.
    ShadowLooper.idleMainLooper(9, java.util.concurrent.TimeUnit.SECONDS);
    // peek leaves the queue as it is, so getNextStartedService after the last second still finds
    // the service started at 10 s.
    assertNull(shadowOf(app).peekNextStartedService());
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    Intent update = shadowOf(app).getNextStartedService();
    assertEquals(WeatherUpdateService.class.getName(), update.getComponent().getClassName());
    assertEquals(WeatherUpdateService.ACTION_FORCE_UPDATE, update.getAction());
  }

  @Test
  public void weatherIntervalAndLocationChoice() {
    // With no stored value, the interval list reads Every hour.
    WeatherPreferences weather = Robolectric.buildActivity(WeatherPreferences.class).setup().get();
    ListPreference interval = (ListPreference) weather.findPreference("weather_refresh_interval");
    assertEquals("Every hour", interval.getSummary());
    // start is taken before setValue, so the measured delay is at least the full 15 minutes.
    long start = System.currentTimeMillis();
    interval.setValue("15");
    assertEquals("Every 15 minutes", interval.getSummary());
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // Choosing 15 schedules the next alarm 15 minutes ahead, so triggerAtTime - start falls in
    // [900000, 960000) ms; the extra minute absorbs time the test itself takes.
    long next = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - start;
    assertTrue(next >= Duration.ofMinutes(15).toMillis() && next < Duration.ofMinutes(16).toMillis());

    LocationPreferences location = Robolectric.buildActivity(LocationPreferences.class).setup().get();
    ListPreference where = (ListPreference) location.findPreference("weather_location");
    // The location source defaults to the device, and the city field stays disabled until the
    // choice is city.
    assertEquals("This device's location", where.getSummary());
    assertFalse(location.findPreference("weather_location_city").isEnabled());
    where.setValue("city");
    assertEquals("A city", where.getSummary());
    assertTrue(location.findPreference("weather_location_city").isEnabled());

    // The notify screen sets up without error and holds no preferences at all.
    assertEquals(0, Robolectric.buildActivity(NotifyPreferences.class).setup().get().getPreferenceScreen().getPreferenceCount());
  }
}
