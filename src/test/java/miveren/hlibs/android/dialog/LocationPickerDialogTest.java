/*
 * Exercises LocationPickerDialog as a whole activity in three scenarios. It gets the current
 * position through the shadowed location manager and the address service. It falls back to the
 * system location settings when no provider is on. It manages saved locations kept in ShareStorage
 * under custom_locations. Results are read from the activity's result intent, so each test ends by
 * inspecting what the picker would hand back to its caller. The geocoding shadow and helper
 * methods come from FetchAddressIntentServiceTest, and the started address service is run by hand
 * through them.
 */
package miveren.hlibs.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.services.FetchAddressIntentServiceTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FetchAddressIntentServiceTest.Geo.class)
public class LocationPickerDialogTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Shadow of the app's LocationManager, used to switch providers on and off and to feed a
   * location fix.
   */
  private final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

  /**
   * Reads the label of every row currently attached to the list, in order, joined by single
   * spaces; only laid-out rows count.
   */
  private static String labels(RecyclerView list) {
    StringBuilder labels = new StringBuilder();
    for (int i = 0; i < list.getChildCount(); i++) {
      labels.append(((TextView) list.getChildAt(i).findViewById(R.id.textViewLabel)).getText()).append(' ');
    }
    return labels.toString().trim();
  }

  /** "Use current location": one GPS fix through LocationServices, geocoded by the service, is returned as "address". */
  @Test
  public void currentLocationReturnsItsAddress() {
    // Permission and an enabled GPS provider are set before the activity starts, so the button
    // takes the current-location path tested here.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    LocationPickerDialog activity = Robolectric.buildActivity(LocationPickerDialog.class).setup().get();
    activity.findViewById(R.id.hnlibs_btnGetlocation).performClick();
    // The fix arrives after the click, and idling the main looper delivers it, after which an
    // address service has been started.
    locations.simulateLocation(FetchAddressIntentServiceTest.fix(21.03, 105.85));
    shadowOf(Looper.getMainLooper()).idle();
    // Robolectric only records started services, so the test runs it through the shared helper;
    // the null check below shows exactly one was started.
    FetchAddressIntentServiceTest.runService(shadowOf(app).getNextStartedService());
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // The address extra carries the geocoded text produced for the fix.
    assertEquals("1 Main St, Springfield", shadowOf(activity).getResultIntent().getStringExtra("address"));
  }

  /** No provider: the button opens the location settings; back from there with GPS on, it offers the current location. */
  @Test
  public void noProviderOpensSettings() {
    // Both providers are off, so the picker has no source for a location.
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    LocationPickerDialog activity = Robolectric.buildActivity(LocationPickerDialog.class).setup().get();
    Button button = activity.findViewById(R.id.hnlibs_btnGetlocation);
    button.performClick();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // The result code is CANCELED, as from the settings screen, yet the button is relabelled
    // because GPS is now on: the picker rechecks providers on return.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
    assertEquals("Use current location", button.getText().toString());
  }

  /** Saved locations are listed; a swipe removes one from storage; "add more" opens the add dialog and the list refreshes; a tap returns the entry. */
  @Test
  public void savedLocationsSwipeAddMoreAndTap() throws Exception {
    ShareStorage storage = new ShareStorage(app);
    // Two saved entries, each an object with an address; the list shows them in the stored order.
    storage.saveRef("custom_locations", new JSONObject("{Home:{address:a},Work:{address:b}}"));
    LocationPickerDialog activity = Robolectric.buildActivity(LocationPickerDialog.class).setup().get();
    RecyclerView list = activity.findViewById(R.id.hn_recyleview_listsave_location);
    assertEquals("Home Work", labels(list));

    // Swiping the first row removes Home from the list and rewrites storage without it.
    swipeFirst(list);
    assertEquals("Work", labels(list));
    assertEquals("[\"Work\"]", storage.loadRef("custom_locations").names().toString());

    activity.findViewById(R.id.hnlibs_btnAddMoreLocation).performClick();
    Intent add = shadowOf(activity).getNextStartedActivity();
    assertEquals(AddCustomLocationDialog.class.getName(), add.getComponent().getClassName());
    // Storage is rewritten here as the add dialog would, adding Park with coordinates, before the
    // OK result is delivered.
    storage.saveRef("custom_locations", new JSONObject("{Work:{address:b},Park:{address:c,longitude:'1.5',latitude:'2.5'}}"));
    shadowOf(activity).receiveResult(add, Activity.RESULT_OK, new Intent());
    // The refresh follows the delivered result and is complete once the main looper is drained.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Work Park", labels(list));

    // Tapping the second row returns Park's fields; the expected string joins address, label,
    // longitude and latitude with spaces.
    list.getChildAt(1).performClick();
    Intent result = shadowOf(activity).getResultIntent();
    assertEquals("c Park 1.5 2.5", result.getStringExtra("address") + " " + result.getStringExtra("label") + " "
        + result.getStringExtra("longitude") + " " + result.getStringExtra("latitude"));
    // A swipe after the refresh keeps the entry added meanwhile.
    swipeFirst(list);
    // The remaining name is Park, so the deletion started from the refreshed entries, not the list
    // loaded at start.
    assertEquals("[\"Park\"]", storage.loadRef("custom_locations").names().toString());
  }

  /**
   * Simulates a finger dragging the top row from ten pixels inside the right edge to the left edge
   * in ten equal steps, 20 ms apart.
   */
  private static void swipeFirst(RecyclerView list) {
    // y is half the first row's height, which hits that row only because it sits at the top of the
    // list.
    float y = list.getChildAt(0).getHeight() / 2f, x = list.getWidth() - 10;
    list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    for (int step = 1; step <= 10; step++) {
      list.dispatchTouchEvent(MotionEvent.obtain(0, step * 20, MotionEvent.ACTION_MOVE, x - step * x / 10, y, 0));
    }
    // The up event lands at x 0 after 220 ms, completing the drag.
    list.dispatchTouchEvent(MotionEvent.obtain(0, 220, MotionEvent.ACTION_UP, 0, y, 0));
    // Two seconds of looper time let the swipe animation and any posted removal finish before the
    // list is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }
}
