/*
 * Reverse-geocodes one Location per queued intent on the IntentService worker thread. The caller
 * puts a Location under LOCATION_DATA_EXTRA and a ResultReceiver under RECEIVER. The service
 * answers through that receiver with SUCCESS_RESULT and the address lines joined by ", ", or with
 * FAILURE_RESULT and an empty string.
 */
package miveren.hlibs.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    /**
     * Prefix for the extra and result keys; senders and receivers must use these same constants.
     */
    public static final String PACKAGE_NAME = "miveren.hnlibs.services";
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
    /**
     * Replaced from each intent in onHandleIntent before deliverResult reads it.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_DATA_KEY, message);
        resultReceiver.send(resultCode, bundle);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        resultReceiver = intent.getParcelableExtra(RECEIVER);
        List<Address> addresses = null;
        // Any exception during lookup, such as an I/O failure when no geocoder backend is
        // reachable, leaves addresses null and is reported as failure.
        try {
            // Only one result is requested, so just the best match is used.
            addresses = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(),
                    1);
        } catch (Exception e) {
        }

        if (addresses == null || addresses.size() == 0) {
            deliverResult(FAILURE_RESULT, "");
        } else {
            // For example, lines "10 Main St" and "Springfield" are sent as "10 Main St,
            // Springfield".
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();
            // getMaxAddressLineIndex() is the last valid index, so it is included
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                addressFragments.add(address.getAddressLine(i));
            deliverResult(SUCCESS_RESULT,
                    TextUtils.join(", ", addressFragments));
        }
    }

}
