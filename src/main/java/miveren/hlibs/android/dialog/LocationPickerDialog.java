/*
 * Lets the user pick a location either from the device's current position or from a list of saved
 * entries, and returns it to the caller as extras on a RESULT_OK intent. The current-position path
 * runs button tap, then the LocationServices callback, then fetchAddress, which starts
 * FetchAddressIntentService and waits on a ResultReceiver for the address. Saved entries live
 * under the custom_locations key of ShareStorage, keyed by label; loadSavedLocations builds the
 * list once and refills it after AddCustomLocationDialog returns. onActivityResult also refreshes
 * the location button, since the user may have turned providers on in settings.
 */
package miveren.hlibs.android.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.services.FetchAddressIntentService;
import miveren.hlibs.android.location.LocationServices;
import miveren.hlibs.android.touch.Swipeable;
import miveren.hlibs.java.JSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationPickerDialog extends FullScreenDialog {
    /**
     * Request code for callers starting this picker for a result.
     */
    public static final int DEF_LOC_PICKER = 989;

    /**
     * Fix handed to fetchAddress; assigned in the LocationServices callback right before that
     * call.
     */
    private Location location;
    private Button locationButton;
    private ProgressDialog progressDialog;
    private RecyclerView savedLocationView;
    private Swipeable<JSONObject> savedLocationAdapter;
    private LocationServices locationServices;
    /**
     * When true, the next address reply is dropped and the flag cleared; each tap on the location
     * button resets it to false first.
     */
    private boolean skipNextResult;

    protected void fetchAddress() {
        // Replies are delivered through a Handler made on the thread that calls fetchAddress.
        ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if(skipNextResult){
                    skipNextResult = false;
                    return;
                }
                // The address string, or an empty string, sent from the intent service.
                String resultAddress = resultData.getString(FetchAddressIntentService.RESULT_DATA_KEY);
                // Updates stop and the progress dialog closes before either outcome, so a failure
                // leaves the picker open for another try.
                locationServices.stopUpdate();
                progressDialog.dismiss();
                // Show a snackbar message if no address was found.
                if (resultAddress.equals("")) {
                    Snackbar.make(locationButton, R.string.hnlib_unable_get_loc, Snackbar.LENGTH_LONG).show();
                } else {
                    Intent result = new Intent();
                    // Only the address text is returned on this path; saved entries also send
                    // label and coordinates.
                    result.putExtra("address",resultAddress);
                    setResult(Activity.RESULT_OK,result);
                    finish();
                }
            }
        };
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra(FetchAddressIntentService.RECEIVER,resultReceiver);
        intent.putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, location);
        startService(intent);
    }

    void loadSavedLocations() {
        List<JSONObject> saveLocationList = new ArrayList<>();
        ShareStorage shareStorage = new ShareStorage(this);
        // Each key of this object is a label, and its value is the stored location object.
        JSONObject jsonLocations = shareStorage.loadRef("custom_locations");
        if(savedLocationAdapter==null){
            // With nothing stored the adapter stays null, so a later call, after an entry is
            // added, takes this branch again and builds it.
            if(jsonLocations.length() > 0){
                for (int i = 0; i < jsonLocations.names().length(); i++) {
                    try {
                        String tag = jsonLocations.names().get(i).toString();
                        JSONObject json = jsonLocations.getJSONObject(tag);
                        // The key is copied into the object as label, so the row and the swipe
                        // handler can read it.
                        json.put("label",tag);
                        saveLocationList.add(json);
                    } catch (JSONException e) {
                    }
                }
            }else {
                return ;
            }
            // Row binder: shows label and address, and on tap returns address, label, longitude
            // and latitude, read with JSON.getString, under RESULT_OK.
            savedLocationAdapter =  new Swipeable<>(this,saveLocationList, R.layout.hn_item_location_view, (holder, dataList, position) -> {
                JSONObject savedLocation = dataList.get(position);
                holder.itemView.setOnClickListener(v -> {
                    Intent result = new Intent();
                    result.putExtra("address",JSON.getString(savedLocation,"address"));
                    result.putExtra("label",JSON.getString(savedLocation,"label"));
                    result.putExtra("longitude",JSON.getString(savedLocation,"longitude"));
                    result.putExtra("latitude",JSON.getString(savedLocation,"latitude"));
                    setResult(Activity.RESULT_OK,result);
                    finish();
                });
                ((TextView) holder.itemView.findViewById(R.id.textViewLabel)).setText(JSON.getString(savedLocation, "label"));
                ((TextView) holder.itemView.findViewById(R.id.textViewAddress)).setText(JSON.getString(savedLocation, "address"));
            },swipedLocation->{
                // Swiping removes the entry by its label from what storage holds now (entries may
                // have been added since this list was first loaded) and writes that back.
                JSONObject storedLocations = shareStorage.loadRef("custom_locations");
                storedLocations.remove(JSON.getString(swipedLocation,"label"));
                shareStorage.saveRef("custom_locations",storedLocations);
            });
            // Hooks the swipe handling to the list view, which onCreate has set up before this is
            // called.
            savedLocationAdapter.setSwipeable(savedLocationView);
        }else {
            // On reload the same list is cleared and refilled in place, then the adapter is told
            // to redraw.
            savedLocationAdapter.data.clear();
            // names() is null for an empty JSONObject, so this guard covers a store emptied by
            // swipes.
            if (jsonLocations.names() != null) {
                for (int i = 0; i < jsonLocations.names().length(); i++) {
                    try {
                        String tag = jsonLocations.names().get(i).toString();
                        JSONObject json = jsonLocations.getJSONObject(tag);
                        json.put("label",tag);
                        savedLocationAdapter.data.add(json);
                    } catch (JSONException e) {
                    }
                }
            }
            savedLocationAdapter.notifyDataSetChanged();
        }
    }

    void updateLocationButton() {
        LocationManager locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Either GPS or the network provider being on counts as available.
        boolean isProviderEnable = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isProviderEnable) {
            locationButton.setText(R.string.hnlibs_tap_open_gps);
            locationButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,R.drawable.hnlibs_ic_add_location);
            locationButton.setOnClickListener(v -> {
                // Until a provider is on, the button only leads to the system settings.
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),1);
            });
        } else {
            locationButton.setText(R.string.hnlibs_use_current_location);
            locationButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,R.drawable.hnlibs_ic_my_location);
            locationButton.setOnClickListener(v -> {
                // Indeterminate spinner shown while waiting for a fix and then an address;
                // fetchAddress's receiver dismisses it.
                progressDialog = ProgressDialog.show(this,getString(R.string.hn_loading),getString(R.string.hn_get_loc),true);
                progressDialog.show();
                skipNextResult =false;
                // LocationServices hands one value: the fix, or null (GPS off, no fix in 15 s), which
                // gets the failure reply.
                locationServices = new LocationServices(this, false, l -> {
                    location = l;
                    fetchAddress();
                });
            });
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every request code, so returning from location settings refreshes the button.
        updateLocationButton();
        // Saved entries are reloaded only after the add-location screen returns, whatever its
        // result code.
        if(requestCode == AddCustomLocationDialog.DEF_ADD_CUSTOMLOC){
            loadSavedLocations();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_location_picker_dialog);
        setTitle(getString(R.string.hn_select_location));
        locationButton = findViewById(R.id.hnlibs_btnGetlocation);
        savedLocationView = findViewById(R.id.hn_recyleview_listsave_location);
        savedLocationView.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.hnlibs_btnAddMoreLocation).setOnClickListener(v -> {
            startActivityForResult(new Intent(this,AddCustomLocationDialog.class),AddCustomLocationDialog.DEF_ADD_CUSTOMLOC);
        });
        // Views must be found before these two run, since both use them.
        updateLocationButton();
        loadSavedLocations();
    }
}
