/*
 * Tests FetchAddressIntentService under Robolectric, with Geocoder replaced for every instance by
 * Geo, which knows exactly one coordinate. ask builds the intent a screen would send: the location
 * plus a ResultReceiver that records "code:text". runService creates the service, calls
 * onHandleIntent directly on the test thread and then drains the main looper. Because of this, the
 * reply is already recorded when ask reads it.
 */
package miveren.hlibs.android.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FetchAddressIntentServiceTest.Geo.class)
public class FetchAddressIntentServiceTest {

  /** A Geocoder for every instance that knows "1 Main St, Springfield" at 21.03,105.85 only. */
  @Implements(Geocoder.class)
  public static class Geo {
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int max) {
      // Exact double comparison works because the test passes the same literals; any other point
      // gets an empty list.
      if (latitude != 21.03 || longitude != 105.85) return Collections.emptyList();
      Address address = new Address(Locale.US);
      address.setAddressLine(0, "1 Main St");
      address.setAddressLine(1, "Springfield");
      return Collections.singletonList(address);
    }
  }

  public static Location fix(double latitude, double longitude) {
    Location fix = new Location("gps");
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    return fix;
  }

  /** Runs the service on the intent a screen started, then delivers its reply. */
  public static void runService(Intent intent) {
    // Calling onHandleIntent here keeps the work on the test thread instead of a service worker
    // thread.
    Robolectric.buildService(FetchAddressIntentService.class, intent).create().get().onHandleIntent(intent);
    // Runs anything the service posted to the main looper before control returns to ask.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String ask(Location location) {
    StringBuilder reply = new StringBuilder();
    runService(new Intent(RuntimeEnvironment.getApplication(), FetchAddressIntentService.class)
        .putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, location)
        .putExtra(FetchAddressIntentService.RECEIVER, new ResultReceiver(null) {
          @Override
          protected void onReceiveResult(int code, Bundle data) {
            // For example, "0:1 Main St, Springfield": the result code, a colon, then the text
            // under RESULT_DATA_KEY (null shows as "null").
            reply.append(code).append(':').append(data.getString(FetchAddressIntentService.RESULT_DATA_KEY));
          }
        }));
    return reply.toString();
  }

  /** The address lines of the best match joined by ", "; no match or no location gives "". */
  @Test
  public void repliesAddressLinesOrEmpty() {
    // Code 0 carries the address lines joined by ", "; code 1 is the no-result reply, with empty
    // text for both an unknown point and a missing location.
    assertEquals("0:1 Main St, Springfield", ask(fix(21.03, 105.85)));
    assertEquals("1:", ask(fix(0, 0)));
    assertEquals("1:", ask(null));
  }
}
