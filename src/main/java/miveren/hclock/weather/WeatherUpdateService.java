/*
 * Runs one weather update per start. onStartCommand goes to the foreground on Android 8+, then
 * chooses the city or the device location and runs update on a new thread, because the fetch
 * blocks. update stores the current weather and broadcasts to ClockWidgetProvider. finish always
 * follows, whether the fetch worked or not, so the next alarm is set and the service stops. The
 * weather settings screen also calls schedule when the interval changes.
 */
package miveren.hclock.weather;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import miveren.hclock.ClockWidgetProvider;
import miveren.hclock.R;
import miveren.hclock.util.SettingsStore;
import miveren.hlibs.android.location.LocationServices;

/**
 * Fetches the weather for the chosen location, stores it under WEATHER_KEY, asks the widget to
 * redraw and schedules the next run after weather_refresh_interval minutes. It stays in the
 * foreground while it works.
 */
public class WeatherUpdateService extends Service {
  public static final String ACTION_FORCE_UPDATE = "miveren.lockclock.action.FORCE_WEATHER_UPDATE";
  public static final String WEATHER_KEY = "weather_last";
  private static final int NOTIFICATION_ID = 4101;
  private static final String CHANNEL_ID = "weather_update";

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A service started with startForegroundService must call startForeground soon after, or the
    // system stops the app. Creating the channel again when it already exists is allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
          getString(R.string.weather_title), NotificationManager.IMPORTANCE_LOW));
      startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
          .setSmallIcon(R.drawable.ic_weather)
          .setContentTitle(getString(R.string.weather_updating))
          .build());
    }
    SharedPreferences prefs = SettingsStore.getPreferences(this);
    String city = prefs.getString("weather_location_city", "");
    // City mode with an empty city falls back to the device location.
    if ("city".equals(prefs.getString("weather_location", "device")) && !city.isEmpty()) {
      new Thread(() -> update(null, city)).start();
    } else {
      // The one answer decides: a fix is looked up, null (GPS off, no fix) ends this run.
      new LocationServices(this, false, location -> {
        if (location == null) finish();
        else new Thread(() -> update(location, null)).start();
      });
    }
    // The system does not restart the service after killing it; runs come from the alarm that
    // schedule sets.
    return START_NOT_STICKY;
  }

  private void update(Location location, String city) {
    SharedPreferences prefs = SettingsStore.getPreferences(this);
    WeatherSource source = new OpenWeatherMapSource(prefs.getString("weather_base_url", OpenWeatherMapSource.DEFAULT_BASE_URL));
    String appKey = prefs.getString("weather_app_key", "");
    // forecast is false, so only the current weather is fetched, which is all that toJSON keeps.
    WeatherData data = location != null ? source.fetchByLocation(location, false, appKey)
        : source.fetchByCity(city, null, false, appKey);
    // A failed fetch keeps the last stored weather and skips the redraw.
    if (data != null) {
      prefs.edit().putString(WEATHER_KEY, data.toJSON()).apply();
      // An explicit intent without an action, which ClockWidgetProvider.onReceive treats as a
      // redraw of every instance.
      sendBroadcast(new Intent(this, ClockWidgetProvider.class));
    }
    finish();
  }

  private void finish() {
    // Reached on every exit path, so each run sets up the next one.
    schedule(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  /**
   * Sets the next run weather_refresh_interval minutes from now (60 by default).
   */
  public static void schedule(Context context) {
    // For example, "30" gives 30 × 60 × 1000 = 1,800,000 ms from now. A value that is not a whole
    // number throws NumberFormatException.
    long minutes = Long.parseLong(SettingsStore.getPreferences(context).getString("weather_refresh_interval", "60"));
    Intent intent = new Intent(context, WeatherUpdateService.class).setAction(ACTION_FORCE_UPDATE);
    // Request code 0 and the same intent give the same PendingIntent each time, so set replaces
    // any earlier pending run instead of adding one. On Android 8+ the run starts as a foreground
    // service, which matches the startForeground call.
    PendingIntent pending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
        : PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager alarms = (AlarmManager) context.getSystemService(ALARM_SERVICE);
    // RTC does not wake the device; a run that falls due while it sleeps happens when the device
    // next wakes.
    alarms.set(AlarmManager.RTC, System.currentTimeMillis() + minutes * 60 * 1000, pending);
  }
}
