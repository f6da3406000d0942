/*
 * Same location-capture dialog as the custom location screen, but it stores nothing. Saving packs
 * the label, address and coordinates into a JSON object under loc_* keys and returns it as a
 * string in the _data extra. Loading a location goes LocationServices, then fetchAddress, then
 * FetchAddressIntentService, whose reply fills the fields. An extra button hands a package id to
 * Systems.openPlayMarket.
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
import miveren.hlibs.android.systems.Systems;
import miveren.hlibs.android.services.FetchAddressIntentService;
import miveren.hlibs.android.location.LocationServices;
import miveren.hlibs.java.JSON;

import org.json.JSONException;
import org.json.JSONObject;

public class AddLocation extends FixedDialog {
    public static final int DEF_ADD_CUSTOMLOC = 295;
    private View loadLocationButton;
    private LocationServices locationServices;
    private Location location;
    private ProgressDialog progressDialog;
    private boolean ignoreResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_add_custom_location);
        loadLocationButton = findViewById(R.id.buttonLoadloc);
        findViewById(R.id.btn_install_myplaces).setOnClickListener(v -> {
            Systems.openPlayMarket(AddLocation.this, "sampledev.myplace");
        });
        loadLocationButton.setOnClickListener(v -> {
            progressDialog = ProgressDialog.show(AddLocation.this, getString(R.string.hn_loading), getString(R.string.hn_get_loc), true);
            progressDialog.show();
            // Clears any pending request to skip a reply, so the reply for this press is handled.
            ignoreResult = false;
            // LocationServices hands one value: the fix, or null (GPS off, no fix in 15 s), which
            // gets the failure reply.
            locationServices = new LocationServices(AddLocation.this, false, l -> {
                location = l;
                fetchAddress();
            });
        });

        findViewById(R.id.buttonSave).setOnClickListener(v -> {
            String label = ((EditText) findViewById(R.id.hn_editext_label)).getText().toString();
            String address = ((EditText) findViewById(R.id.hn_editext_address)).getText().toString();
            String longitude = ((EditText) findViewById(R.id.hn_editext_longitude)).getText().toString();
            String latitude = ((EditText) findViewById(R.id.hn_editext_latitude)).getText().toString();
            // The returned object always has folder_data empty and folder_id 0. Address and
            // coordinates stay as the raw text typed, not parsed numbers.
            JSONObject object = new JSONObject();
            try {
                object.put("loc_address", address);
                object.put("folder_data", "");
                object.put("folder_id", 0);
                object.put("loc_longitude", longitude);
                object.put("loc_latitude", latitude);
                object = JSON.put(object, "loc_label", label);
            } catch (JSONException ignored) {
            }
            Intent intent = new Intent();
            // The result is always RESULT_OK with the object string, even when every field is
            // empty.
            intent.putExtra("_data", object.toString());
            setResult(RESULT_OK, intent);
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

                // Stopping updates on the first reply keeps one press to one result.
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

                // Putting the literal first keeps a missing address (null) from throwing; null
                // then goes to the else branch and leaves the field empty. Only an exact empty
                // string counts as failure.
                if ("".equals(resultAddress)) {

                    Snackbar.make(loadLocationButton, R.string.hnlib_unable_get_loc, Snackbar.LENGTH_LONG).show();
                } else {
                    EditText editextAddress = findViewById(R.id.hn_editext_address);
                    editextAddress.setText(resultAddress);
                }
            }
        };

        // The receiver and the location travel as extras, and the service replies through that
        // receiver.
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra(FetchAddressIntentService.RECEIVER, resultReceiver);
        intent.putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, location);
        startService(intent);
    }
}
