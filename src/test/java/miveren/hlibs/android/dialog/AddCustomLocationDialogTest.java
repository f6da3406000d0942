/*
 * Drives AddCustomLocationDialog through Robolectric. A simulated GPS fix fills the coordinates,
 * and the address comes from the service that FetchAddressIntentServiceTest.runService runs with
 * its Geo shadow in place. Save writes the entry into the custom_locations JSON object in
 * ShareStorage, keyed by label. A second dialog with the same label must be refused and leave the
 * store alone. Editing starts from intent extras, replaces the stored entry and returns it to the
 * caller.
 */
package miveren.hlibs.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FetchAddressIntentServiceTest.Geo.class)
public class AddCustomLocationDialogTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Label, address, longitude, latitude as the screen shows them. */
  static String fields(Activity activity) {
    StringBuilder fields = new StringBuilder();
    // Each field is followed by '|', so four empty fields give "||||", as AddLocationTest checks.
    for (int id : new int[] {R.id.hn_editext_label, R.id.hn_editext_address, R.id.hn_editext_longitude, R.id.hn_editext_latitude}) {
      fields.append(((EditText) activity.findViewById(id)).getText()).append('|');
    }
    return fields.toString();
  }

  /** Load location fills coordinates and address from a GPS fix; Save stores the entry under its label; the same label again is refused. */
  @Test
  public void loadLocationSaveAndRefuseExistingLabel() throws Exception {
    // The permission and an enabled GPS provider let the Load location button ask for a fix.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    AddCustomLocationDialog activity = Robolectric.buildActivity(AddCustomLocationDialog.class).setup().get();
    ((EditText) activity.findViewById(R.id.hn_editext_label)).setText("Home");
    activity.findViewById(R.id.buttonLoadloc).performClick();
    // The fix arrives after the click, and idling the main looper delivers it. The started address
    // service is only recorded by Robolectric, so runService runs it by hand.
    locations.simulateLocation(FetchAddressIntentServiceTest.fix(21.03, 105.85));
    shadowOf(Looper.getMainLooper()).idle();
    FetchAddressIntentServiceTest.runService(shadowOf(app).getNextStartedService());
    // Longitude comes before latitude in the field order, so 105.85 precedes 21.03.
    assertEquals("Home|1 Main St, Springfield|105.85|21.03|", fields(activity));

    activity.findViewById(R.id.buttonSave).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // Coordinates are stored as strings, and the entry has no label inside because the label is
    // its key.
    String saved = "{\"Home\":{\"address\":\"1 Main St, Springfield\",\"longitude\":\"105.85\",\"latitude\":\"21.03\"}}";
    assertEquals(saved, new ShareStorage(app).loadRef("custom_locations").toString());

    AddCustomLocationDialog again = Robolectric.buildActivity(AddCustomLocationDialog.class).setup().get();
    EditText label = again.findViewById(R.id.hn_editext_label);
    label.setText("Home");
    again.findViewById(R.id.buttonSave).performClick();
    // The activity is not finishing and the label field shows an error, so Save refused; the
    // stored string is unchanged.
    assertFalse(again.isFinishing());
    assertEquals("Label: Home existed!", label.getError().toString());
    assertEquals(saved, new ShareStorage(app).loadRef("custom_locations").toString());
  }

  /** Editing: the extras fill the fields, Save replaces the entry of that label and returns it as "_data". */
  @Test
  public void editFromExtrasReplacesEntry() throws Exception {
    ShareStorage storage = new ShareStorage(app);
    // Seeds an old Home entry for the edit to overwrite; org.json's parser accepts the unquoted
    // keys.
    storage.saveRef("custom_locations", new JSONObject("{Home:{address:old}}"));
    // _geo carries longitude then latitude, so 105.85 fills longitude and 21.03 latitude; with
    // _edit set, Save replaces Home instead of refusing it.
    Intent edit = new Intent(app, AddCustomLocationDialog.class)
        .putExtra("_geo", "105.85,21.03").putExtra("_add", "1 Main St").putExtra("_name", "Home").putExtra("_edit", "1");
    AddCustomLocationDialog activity = Robolectric.buildActivity(AddCustomLocationDialog.class, edit).setup().get();
    assertEquals("Home|1 Main St|105.85|21.03|", fields(activity));

    activity.findViewById(R.id.buttonSave).performClick();
    assertEquals("1 Main St", storage.loadRef("custom_locations").getJSONObject("Home").getString("address"));
    // The returned _data JSON carries the label along with the coordinates.
    JSONObject data = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("_data"));
    assertEquals("Home 21.03", data.getString("label") + " " + data.getString("latitude"));
  }
}
