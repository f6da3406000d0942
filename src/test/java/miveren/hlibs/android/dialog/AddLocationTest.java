/*
 * Tests AddLocation, which fills the same four fields as AddCustomLocationDialog from a GPS fix
 * and an address lookup but returns the result to its caller as JSON instead of storing it. With
 * GPS off, Load location leaves every field empty and its dialog ends up hidden. With GPS on, the
 * fix and the looked-up address fill the fields. A second test checks that the install button
 * opens a store page by market URI.
 */
package miveren.hlibs.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import miveren.hlibs.R;
import miveren.hlibs.android.services.FetchAddressIntentServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FetchAddressIntentServiceTest.Geo.class)
public class AddLocationTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** GPS off: Load location ends with the fields untouched; GPS on: it fills them, and Save returns them as JSON in "_data". */
  @Test
  public void loadLocationThenSaveReturnsJson() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    AddLocation activity = Robolectric.buildActivity(AddLocation.class).setup().get();
    // GPS is turned off after setup, so the first click finds no enabled provider.
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    activity.findViewById(R.id.buttonLoadloc).performClick();
    // runService is called just as in the GPS-on case; afterwards the latest dialog is no longer
    // showing and all four fields stay empty.
    FetchAddressIntentServiceTest.runService(shadowOf(app).getNextStartedService());
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("||||", AddCustomLocationDialogTest.fields(activity));

    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    activity.findViewById(R.id.buttonLoadloc).performClick();
    // Delivered after the second click, then idling runs the listener before the address service
    // is run by hand.
    locations.simulateLocation(FetchAddressIntentServiceTest.fix(21.03, 105.85));
    shadowOf(Looper.getMainLooper()).idle();
    FetchAddressIntentServiceTest.runService(shadowOf(app).getNextStartedService());
    ((EditText) activity.findViewById(R.id.hn_editext_label)).setText("Home");
    activity.findViewById(R.id.buttonSave).performClick();
    // The result uses loc_ keys plus folder_data as an empty string and folder_id 0, with
    // coordinates as strings. The whole string is compared, so the key order JSONObject produces
    // is also checked.
    assertEquals("{\"loc_address\":\"1 Main St, Springfield\",\"folder_data\":\"\",\"folder_id\":0,"
        + "\"loc_longitude\":\"105.85\",\"loc_latitude\":\"21.03\",\"loc_label\":\"Home\"}",
        shadowOf(activity).getResultIntent().getStringExtra("_data"));
  }

  /** The install button opens the store page of sampledev.myplace. */
  @Test
  public void installOpensStorePage() {
    AddLocation activity = Robolectric.buildActivity(AddLocation.class).setup().get();
    activity.findViewById(R.id.btn_install_myplaces).performClick();
    assertEquals("market://details?id=sampledev.myplace", shadowOf(activity).getNextStartedActivity().getDataString());
  }
}
