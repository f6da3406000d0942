/*
 * Runs WeatherUpdateService against a local WeatherStub HTTP server and checks what it stores
 * under WEATHER_KEY, the redraw broadcast and next alarm it leaves, and how a run ends when
 * location is off or refused. Before each test, weather_base_url is pointed at the stub on a free
 * port and a 30-minute interval is set. Each test then starts the service with a forced-update
 * intent. The work completes later, so awaitStored polls until the service stops itself and then
 * parses whatever JSON was stored. The last test calls the data source directly, without the
 * service.
 */
package miveren.hclock.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import miveren.hclock.ClockWidgetProvider;
import miveren.hclock.util.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import weather.WeatherStub;

@RunWith(RobolectricTestRunner.class)
public class WeatherUpdateServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = SettingsStore.getPreferences(app);
  private HttpServer stub;
  private String baseUrl;

  @Before
  public void startStub() throws Exception {
    // Port 0 lets the system pick a free port; the real port is read back into baseUrl so the
    // service and the source both reach this stub.
    stub = WeatherStub.start(0);
    baseUrl = "http://127.0.0.1:" + stub.getAddress().getPort() + "/data/2.5";
    // commit writes synchronously, so these values exist before the service first reads them.
    prefs.edit().putString("weather_base_url", baseUrl).putString("weather_refresh_interval", "30").commit();
  }

  @After
  public void stopStub() {
    // stop(0) closes the stub at once without waiting for open exchanges.
    stub.stop(0);
  }

  private ServiceController<WeatherUpdateService> start() {
    Intent force = new Intent(app, WeatherUpdateService.class).setAction(WeatherUpdateService.ACTION_FORCE_UPDATE);
    // create followed by startCommand with flags 0 and start id 1 runs onStartCommand once, which
    // is where the forced update begins.
    return Robolectric.buildService(WeatherUpdateService.class, force).create().startCommand(0, 1);
  }

  private WeatherSource.WeatherInfo awaitStored(WeatherUpdateService service) throws InterruptedException {
    // Polls at most 100 times at 50 ms, about 5 s, idling the main looper each round so posted
    // results are handled, and ends early once the service has stopped itself.
    for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    // The tests expect null back here when the run stored nothing.
    return WeatherData.fromJSON(prefs.getString(WeatherUpdateService.WEATHER_KEY, null));
  }

  @Test
  public void forcedUpdateForCityStoresWeatherAndRedraws() throws Exception {
    prefs.edit().putString("weather_location", "city").putString("weather_location_city", "London").commit();
    long begin = System.currentTimeMillis();
    WeatherUpdateService service = start().get();
    // A foreground notification is posted from the start, before any weather arrives.
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    WeatherSource.WeatherInfo stored = awaitStored(service);
    assertEquals("London", stored.city);
    assertEquals("GB", stored.country);
    // The stub's reply is stored with the temperature as a whole number followed by a degree sign.
    assertEquals("12°", stored.temperature);
    assertEquals("light rain", stored.description);
    Intent redraw = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
    assertEquals(ClockWidgetProvider.class.getName(), redraw.getComponent().getClassName());
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // With the 30-minute interval from setup, the next alarm is between 1,800,000 and 1,860,000 ms
    // after begin.
    long next = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - begin;
    assertTrue(next >= 30 * 60 * 1000L && next < 31 * 60 * 1000L);
  }

  @Test
  public void deviceLocationUsesTheFixAndGpsOffStoresNothing() throws Exception {
    LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // With GPS disabled the run stores nothing and stops itself; awaitStored returns as soon as it
    // sees the stop.
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    WeatherUpdateService off = start().get();
    assertNull(awaitStored(off));
    assertTrue(shadowOf(off).isStoppedBySelf());

    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    WeatherUpdateService service = start().get();
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(48.9);
    fix.setLongitude(2.4);
    fix.setTime(System.currentTimeMillis());
    // The simulated position goes to the service's listener, and the stored city then comes from
    // the stub's answer for these coordinates.
    shadowOf(locations).simulateLocation(fix);
    assertEquals("Paris", awaitStored(service).city);
  }

  /** A location manager that refuses, as a device does without the location permission. */
  @Implements(LocationManager.class)
  public static class Refusing extends ShadowLocationManager {
    @Implementation
    @Override
    protected void requestLocationUpdates(String provider, long time, float distance, LocationListener listener, Looper looper) {
      // Both this and getLastKnownLocation throw, so neither the live request nor a cached
      // position can give the service a location.
      throw new SecurityException("no location permission");
    }

    @Implementation
    @Override
    protected Location getLastKnownLocation(String provider) {
      throw new SecurityException("no location permission");
    }
  }

  @Test
  @Config(shadows = Refusing.class)
  public void refusedLocationEndsTheRunAndSchedulesTheNext() throws Exception {
    // Even when location access throws, the run stops itself, leaves the foreground state and
    // still schedules the next alarm.
    WeatherUpdateService service = start().get();
    assertNull(awaitStored(service));
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertTrue(shadowOf(service).isForegroundStopped());
    assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
  }

  @Test
  public void sourceForecastAndUnknownCity() {
    // Calls the source directly with the stub's base URL. With the third argument true the result
    // carries three forecast entries, and an unknown city gives null rather than an exception.
    WeatherSource source = new OpenWeatherMapSource(baseUrl);
    WeatherData data = source.fetchByCity("tokyo", "JP", true, "key");
    assertEquals("Tokyo", data.current.city);
    assertEquals(3, data.forecast.size());
    assertEquals("11°", data.forecast.get(0).temperature);
    assertEquals("few clouds", data.forecast.get(2).description);
    assertNull(source.fetchByCity("Atlantis", null, false, "key"));
  }
}
