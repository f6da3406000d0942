/*
 * Dialog-style screen for creating or editing a named custom location, stored in the ShareStorage
 * ref custom_locations. Intent extras prefill the fields. The load button starts LocationServices,
 * whose callback stores the fix and hands it to FetchAddressIntentService; the service's reply
 * fills the coordinates and the address. Saving writes an entry keyed by label with address,
 * longitude and latitude strings. In edit mode it also returns that entry with its label to the
 * caller.
 */
package miveren.hlibs.android.dialog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.EditText;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.services.FetchAddressIntentService;
import miveren.hlibs.android.location.LocationServices;
import miveren.hlibs.java.JSON;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCustomLocationDialog extends FixedDialog {

    public static final int DEF_ADD_CUSTOMLOC = 295;
    private View loadLocationButton;
    private LocationServices locationServices;
    private Location location;
    private ProgressDialog progressDialog;
    /**
     * Checked and reset by the result receiver: when true, exactly one reply is dropped. Each
     * press of the load button clears it.
     */
    private boolean ignoreResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_add_custom_location);
        loadLocationButton = findViewById(R.id.buttonLoadloc);
        boolean isEdit = false;
        Intent intent = getIntent();
        if (intent != null) {
            // _geo holds two comma-separated coordinates, _add the address and _name the label;
            // any non-null _edit turns on edit mode, whatever its value.
            String geo = intent.getStringExtra("_geo");
            String address = intent.getStringExtra("_add");
            String name = intent.getStringExtra("_name");
            String edit = intent.getStringExtra("_edit");
            if (geo != null && geo.contains(",")) {
                // The first part goes to the longitude field and the second to latitude, so
                // "106.7,10.8" gives longitude 106.7 and latitude 10.8. Parts after the second are
                // ignored.
                String[] coordinates = geo.split(",");
                EditText editextLongitude = findViewById(R.id.hn_editext_longitude);
                editextLongitude.setText(coordinates[0]);
                final EditText editextLatitude = findViewById(R.id.hn_editext_latitude);
                editextLatitude.setText(coordinates[1]);
            }

            if (address != null) {
                EditText editextAddress = findViewById(R.id.hn_editext_address);
                editextAddress.setText(address);
            }

            if (name != null) {
                EditText editextLabel = findViewById(R.id.hn_editext_label);
                editextLabel.setText(name);
            }

            if (edit != null)
                isEdit = true;
        }

        loadLocationButton.setOnClickListener(v -> {
            // The progress dialog stays up until the address reply dismisses it.
            progressDialog = ProgressDialog.show(AddCustomLocationDialog.this, getString(R.string.hn_loading), getString(R.string.hn_get_loc), true);
            progressDialog.show();
            ignoreResult = false;
            // LocationServices hands one value: the fix, or null (GPS off, no fix in 15 s), which
            // gets the failure reply.
            locationServices = new LocationServices(AddCustomLocationDialog.this, false, l -> {
                location = l;
                fetchAddress();
            });
        });

        // Copied to a final local so the save listener lambda can capture it.
        final boolean finalisEdit = isEdit;
        findViewById(R.id.buttonSave).setOnClickListener(v -> {
            ShareStorage shareStorage = new ShareStorage(AddCustomLocationDialog.this);
            String label = ((EditText) findViewById(R.id.hn_editext_label)).getText().toString();
            String address = ((EditText) findViewById(R.id.hn_editext_address)).getText().toString();
            String longitude = ((EditText) findViewById(R.id.hn_editext_longitude)).getText().toString();
            String latitude = ((EditText) findViewById(R.id.hn_editext_latitude)).getText().toString();
            JSONObject entry = new JSONObject();
            JSONObject ref = shareStorage.loadRef("custom_locations");
            // A label already in the stored map is rejected with an error on the label field. In
            // edit mode the entry under that label is replaced instead.
            if (ref.has(label) && !finalisEdit) {
                ((EditText) findViewById(R.id.hn_editext_label)).setError("Label: " + label + " existed!");
                return;
            }
            if (ref.has(label))
                ref.remove(label);
            try {
                entry.put("address", address);
                entry.put("longitude", longitude);
                entry.put("latitude", latitude);
                ref.put(label, entry);
            } catch (JSONException ignored) {
            }
            // The whole map is written back, so storage now holds the new or replaced entry
            // alongside the others.
            shareStorage.saveRef("custom_locations", ref);
            Intent result = new Intent();
            // Only edit mode returns data: the entry plus its label as a JSON string under _data.
            // A new entry returns RESULT_OK with no data.
            if (finalisEdit)
                result.putExtra("_data", JSON.put(entry, "label", label).toString());
            setResult(RESULT_OK, result);
            finish();
        });
    }

    // Asks FetchAddressIntentService for the address and fills the fields with the result
    protected void fetchAddress() {
        // onReceiveResult runs on the looper of the thread that created this Handler.
        ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (ignoreResult) {
                    ignoreResult = false;
                    return;
                }

                String resultAddress = resultData.getString(FetchAddressIntentService.RESULT_DATA_KEY);

                // Stops location updates once a reply arrives, so one button press gives one
                // result.
                if (locationServices != null)
                    locationServices.stopUpdate();
                progressDialog.dismiss();

                // Without a fix the coordinate fields keep whatever they already held.
                if (location != null) {
                    EditText lat = ((EditText) findViewById(R.id.hn_editext_latitude));
                    EditText lng = ((EditText) findViewById(R.id.hn_editext_longitude));
                    lat.setText(String.valueOf(location.getLatitude()));
                    lng.setText(String.valueOf(location.getLongitude()));
                }

                // An empty address string means the lookup failed and is shown as a snackbar; any
                // other text replaces the address field.
                if (resultAddress.equals("")) {

                    Snackbar.make(loadLocationButton, R.string.hnlib_unable_get_loc, Snackbar.LENGTH_LONG).show();
                } else {
                    EditText editextAddress = findViewById(R.id.hn_editext_address);
                    editextAddress.setText(resultAddress);
                }
            }
        };

        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra(FetchAddressIntentService.RECEIVER, resultReceiver);
        intent.putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, location);
        startService(intent);
    }
}
