/*
 * Builds Google Maps share links and view intents from coordinates or address text, and turns a
 * Location into address strings by calling the Google Geocoding web API with the stored key. The
 * reverse-geocoding methods read only the first result and fold its address_components into a
 * "WOEID" string shaped "admin2,admin1/country", sometimes paired with a street-level address in a
 * WOEIDAddress. The static getters at the end split that string back into its parts. The location
 * and apiKey are fixed at construction and shared by every instance method.
 */
package miveren.hlibs.android.location;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import miveren.hlibs.java.A;
import miveren.hlibs.java.JSON;
import miveren.hlibs.java.Net;

import org.json.JSONArray;
import org.json.JSONObject;

public class Maps {
    /**
     * Used only by the one-argument getFormatedAddress; it is null after the key-only constructor,
     * so that call answers "" without any request.
     */
    @Nullable
    private final Location location;
    /**
     * Appended unencoded as the key query parameter of every geocoding URL built here.
     */
    private final String apiKey;

    public Maps(@NonNull String apiKey) {
        this(null, apiKey);
    }

    public Maps(@Nullable Location location, @NonNull String apiKey) {
        this.location = location;
        this.apiKey = apiKey;
    }

    /**
     * The result is an ACTION_VIEW intent on an https URL, so the system picks whichever app
     * handles that link.
     */
    public static Intent getMapIntent(String strAddress) {
        Uri gmmIntentUri = Uri.parse(getShareGoogleMapLink(strAddress));
        return new Intent(Intent.ACTION_VIEW, gmmIntentUri);
    }

    public static Intent getMapIntent(String longitude, String latitude) {
        Uri gmmIntentUri = Uri.parse(getShareGoogleMapLink(longitude, latitude));
        return new Intent(Intent.ACTION_VIEW, gmmIntentUri);
    }

    public static Intent getMapIntent(String longitude, String latitude, String strAddress) {
        Uri gmmIntentUri = Uri.parse(getShareGoogleMapLink(longitude, latitude, strAddress));
        return new Intent(Intent.ACTION_VIEW, gmmIntentUri);
    }

    /**
     * Passing empty coordinates sends the three-argument overload into its address-search branch.
     */
    public static String getShareGoogleMapLink(String strAddress) {
        return getShareGoogleMapLink("", "", strAddress);
    }

    /**
     * Latitude goes first in the path even though longitude is the first parameter, e.g.
     * (longitude "106.7", latitude "10.8") gives ".../maps/search/10.8,106.7".
     */
    public static String getShareGoogleMapLink(String longitude, String latitude) {
        return String.format("https://www.google.com/maps/search/%s,%s", latitude, longitude);
    }

    public static String getShareGoogleMapLink(String longitude, String latitude, String strAddress) {
        String mapLink;
        // An empty coordinate means "use the address"; a null one throws here, so callers must
        // pass "" instead. Uri.encode percent-escapes the address so spaces and commas stay inside
        // one path segment.
        if (longitude.equals("") || latitude.equals("")) {
            mapLink = String.format("https://www.google.com/maps/search/%s", Uri.encode(strAddress));
        } else {
            mapLink = String.format("https://www.google.com/maps/search/%s,%s", latitude, longitude);
        }
        return mapLink;
    }

    public static Intent getShareGeoIntent(String strAddress) {
        return getShareGeoIntent("", "", strAddress);
    }

    /**
     * Coordinates give "geo:lat,lng"; otherwise the "geo:0,0?q=" form asks the map app to search
     * for the encoded address text.
     */
    public static Intent getShareGeoIntent(String longitude, String latitude, String strAddress) {
        Uri gmmIntentUri;
        if (longitude.equals("") || latitude.equals("")) {
            gmmIntentUri = Uri.parse(String.format("geo:0,0?q=%s", Uri.encode(strAddress)));
        } else {
            gmmIntentUri = Uri.parse(String.format("geo:%s,%s", latitude, longitude));
        }
        return new Intent(Intent.ACTION_VIEW, gmmIntentUri);
    }


    /**
     * A null location answers "" right away with no request; otherwise the callback gets the
     * formatted_address of the first geocoding result.
     */
    public void getFormatedAddress(Location location, A<String> callback) {
        if (location == null) {
            if (callback != null) {
                callback.a("");
            }
            return;
        }

        // https://maps.googleapis.com/maps/api/geocode/json?latlng=40.714224,-73.961452&key=YOUR_API_KEY
        String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&key=" + apiKey;
        // Latitude and longitude are joined with a comma in the latlng parameter; parsing happens
        // in the response handler, and the callback is skipped if it is null.
        Net.getString(url, null, response -> {
            JSONObject jsonResponse = JSON.getJO(response);
            JSONArray results = JSON.getJA(jsonResponse, "results");
            if (results.length() > 0) {
                JSONObject result = JSON.getJO_A(results, 0);
                String formattedAddress = JSON.getString(result, "formatted_address");
                if (callback != null) {
                    callback.a(formattedAddress);
                }
            }
        });
    }

    public void getFormatedAddress(A<String> callback) {
        getFormatedAddress(location, callback);
    }

    /**
     * Returns the string directly rather than through a callback, so the caller waits for
     * Net.getString. A null _location throws at getLatitude. Gives "" when there are no results.
     */
    public String getFullWOEIDAddress(Location _location) {
        String getWOEID = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + _location.getLatitude() + "," + _location.getLongitude() + "&key=" + apiKey;

        String result = Net.getString(getWOEID, null);

        String fullAddress = "";
        JSONObject jsonResponse = JSON.getJO(result);
        JSONArray results = JSON.getJA(jsonResponse, "results");
        if (results.length() > 0) {
            JSONObject jo = JSON.getJO_A(results, 0);
            JSONArray jaAdCmp = JSON.getJA(jo, "address_components");

            //0: admin 2
            //1: admin 1
            //2: country
            String[] arr = {"", "", ""};
            for (int j = 0; j < jaAdCmp.length(); j++) {
                JSONObject jsonObject = JSON.getJO(jaAdCmp, j);
                // The types array is matched on its JSON text, so each contains is a substring
                // test; "administrative_area_level_2" and "_level_1" differ only in the final
                // digit.
                String types = JSON.getJA(jsonObject, "types").toString();
                if (types.contains("administrative_area_level_2")) {
                    arr[0] = JSON.getString(jsonObject, "long_name");
                }
                if (types.contains("administrative_area_level_1")) {
                    arr[1] = JSON.getString(jsonObject, "long_name");
                }
                if (types.contains("country")) {
                    arr[2] = JSON.getString(jsonObject, "long_name");
                }
            }
            // The admin-2 part and its comma are dropped when empty, e.g. ["District", "Province",
            // "Land"] gives "District,Province/Land" and ["", "Province", "Land"] gives
            // "Province/Land".
            fullAddress = (!"".equals(arr[0]) ? arr[0] + "," : "") + arr[1] + "/" + arr[2];
        }
        return fullAddress;
    }

    /**
     * Same parse as getFullWOEIDAddress, but also keeps the result's formatted_address; returns
     * null, not an empty object, when there are no results.
     */
    public WOEIDAddress getFullWOEID(Location _location) {
        String getWOEID = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + _location.getLatitude() + "," + _location.getLongitude() + "&key=" + apiKey;

        String result = Net.getString(getWOEID, null);

        WOEIDAddress woeidAddress = null;

        String fullAddress = "";
        String fullWOEID = "";
        JSONObject jsonResponse = JSON.getJO(result);
        JSONArray results = JSON.getJA(jsonResponse, "results");
        if (results.length() > 0) {
            JSONObject jo = JSON.getJO_A(results, 0);
            fullAddress = JSON.getString(jo, "formatted_address");
            JSONArray jaAdCmp = JSON.getJA(jo, "address_components");


            String[] arr = {"", "", ""};
            for (int j = 0; j < jaAdCmp.length(); j++) {
                JSONObject jsonObject = JSON.getJO(jaAdCmp, j);
                String types = JSON.getJA(jsonObject, "types").toString();
                if (types.contains("administrative_area_level_2")) {
                    arr[0] = JSON.getString(jsonObject, "long_name");
                }
                if (types.contains("administrative_area_level_1")) {
                    arr[1] = JSON.getString(jsonObject, "long_name");
                }
                if (types.contains("country")) {
                    arr[2] = JSON.getString(jsonObject, "long_name");
                }
            }
            fullWOEID = (!"".equals(arr[0]) ? arr[0] + "," : "") + arr[1] + "/" + arr[2];
            woeidAddress = new WOEIDAddress(fullWOEID, fullAddress);
        }

        return woeidAddress;
    }

    /**
     * Builds both strings from components alone: the WOEID part falls back to sublocality_level_1
     * and locality where admin levels are missing, and the address is assembled from street number
     * or premise, route and sublocality levels. Returns null when there are no results.
     */
    public WOEIDAddress getSimpleWOEID(Location _location) {
        String getWOEID = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + _location.getLatitude() + "," + _location.getLongitude() + "&key=" + apiKey;

        String result = Net.getString(getWOEID, null);


        WOEIDAddress woeidAddress = null;


        String fullAddress = "";
        String fullWOEID = "";

        JSONObject jsonResponse = JSON.getJO(result);
        JSONArray results = JSON.getJA(jsonResponse, "results");
        if (results.length() > 0) {
            JSONObject jo = JSON.getJO_A(results, 0);
            JSONArray jaAdCmp = JSON.getJA(jo, "address_components");

            //0: admin 2 //city name
            //1: admin 1 //state
            //2: country
            String[] arrWOEDI = new String[3];
            arrWOEDI[0] = "";
            arrWOEDI[1] = "";
            arrWOEDI[2] = "";
            //0: street number or premise
            //1: route (street), else sublocality_level_4
            //2: sublocality_level_3
            //3: sublocality_level_2
            //4: sublocality_level_1
            String[] arrFullAddr = new String[5];
            arrFullAddr[0] = "";
            arrFullAddr[1] = "";
            arrFullAddr[2] = "";
            arrFullAddr[3] = "";
            arrFullAddr[4] = "";

            // Holds the locality name, used only when no administrative_area_level_1 is found.
            String _locality = "";
            for (int j = 0; j < jaAdCmp.length(); j++) {
                JSONObject jsonObject = JSON.getJO(jaAdCmp, j);
                String types = JSON.getJA(jsonObject, "types").toString();
                // Later components overwrite earlier ones, so for each slot the last matching
                // component in the array wins.
                if (types.contains("administrative_area_level_2")) {
                    arrWOEDI[0] = JSON.getString(jsonObject, "long_name");
                }
                if (types.contains("street_number")) {
                    arrFullAddr[0] = JSON.getString(jsonObject, "long_name");
                }
                if (types.contains("premise")) {
                    arrFullAddr[0] = JSON.getString(jsonObject, "long_name");
                }
                if (types.contains("route")) {
                    arrFullAddr[1] = JSON.getString(jsonObject, "long_name");
                    // The placeholder road name is cleared so it is left out of the address and a
                    // later sublocality_level_4 can take slot 1.
                    if ("Unnamed Road".equals(arrFullAddr[1])) {
                        arrFullAddr[1] = "";
                    }
                }
                //sublocality_level_4, only where there is no route
                if (types.contains("sublocality_level_4") && "".equals(arrFullAddr[1])) {
                    arrFullAddr[1] = JSON.getString(jsonObject, "long_name");
                }
                //sublocality_level_3
                if (types.contains("sublocality_level_3")) {
                    arrFullAddr[2] = JSON.getString(jsonObject, "long_name");
                }
                //sublocality_level_2
                if (types.contains("sublocality_level_2")) {
                    arrFullAddr[3] = JSON.getString(jsonObject, "long_name");
                }
                if (types.contains("sublocality_level_1")) {
                    arrFullAddr[4] = JSON.getString(jsonObject, "long_name");
                }

                if (types.contains("administrative_area_level_1")) {
                    arrWOEDI[1] = JSON.getString(jsonObject, "long_name");
                }
                // The quotes make this match only the exact "locality" type, not "sublocality" or
                // "sublocality_level_1".
                if (types.contains("\"locality\"")) {
                    _locality = JSON.getString(jsonObject, "long_name");
                }
                if (types.contains("country")) {
                    arrWOEDI[2] = JSON.getString(jsonObject, "long_name");
                }
            }
            // Example: no admin-1 but locality "Rivertown" makes slot 1 "Rivertown".
            if ("".equals(arrWOEDI[1])) {
                arrWOEDI[1] = _locality;
            }
            // First part is admin2, else sublocality_level_1, else nothing; e.g. admin2 "", sub1
            // "North", admin1 "Rivertown", country "Land" gives "North,Rivertown/Land".
            fullWOEID = (!"".equals(arrWOEDI[0]) ? (arrWOEDI[0] + ",") : !"".equals(arrFullAddr[4]) ? (arrFullAddr[4] + ",") : "") + arrWOEDI[1] + "/" + arrWOEDI[2];

            // Each non-empty part before the last gets ", ", e.g. "12", route "Unnamed Road"
            // (cleared), sub3 "", sub2 "East", sub1 "North" gives "12, East, North".
            fullAddress = (!"".equals(arrFullAddr[0]) ? arrFullAddr[0] + ", " : "") + (!"".equals(arrFullAddr[1]) ? arrFullAddr[1] + ", " : "") + (!"".equals(arrFullAddr[2]) ? arrFullAddr[2] + ", " : "") + (!"".equals(arrFullAddr[3]) ? arrFullAddr[3] + ", " : "") + arrFullAddr[4];

            woeidAddress = new WOEIDAddress(fullWOEID, fullAddress);
        }

        return woeidAddress;
    }

    /**
     * A null location returns without ever calling the callback. Otherwise the callback is called
     * without a null check, so it must not be null; it receives null when there are no results.
     */
    public void getSimpleWOEID(Location _location, A<WOEIDAddress> callback) {
        if (_location == null) {
            return;
        }
        String getWOEID = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + _location.getLatitude() + "," + _location.getLongitude() + "&key=" + apiKey;

        // The parsing below repeats the synchronous getSimpleWOEID step for step; a change to one
        // should be made to the other.
        Net.getString(getWOEID, null, response -> {
            JSONObject jsonResponse = JSON.getJO(response);
            JSONArray results = JSON.getJA(jsonResponse, "results");

            if (results.length() > 0) {
                JSONObject jo = JSON.getJO_A(results, 0);
                JSONArray jaAdCmp = JSON.getJA(jo, "address_components");

                //0: admin 2 //city name
                //1: admin 1 //state
                //2: country
                String[] arrWOEDI = new String[3];
                arrWOEDI[0] = "";
                arrWOEDI[1] = "";
                arrWOEDI[2] = "";
                //0: street number or premise
                //1: route (street), else sublocality_level_4
                //2: sublocality_level_3
                //3: sublocality_level_2
                //4: sublocality_level_1
                String[] arrFullAddr = new String[5];
                arrFullAddr[0] = "";
                arrFullAddr[1] = "";
                arrFullAddr[2] = "";
                arrFullAddr[3] = "";
                arrFullAddr[4] = "";

                String _locality = "";
                for (int j = 0; j < jaAdCmp.length(); j++) {
                    JSONObject jsonObject = JSON.getJO(jaAdCmp, j);
                    String types = JSON.getJA(jsonObject, "types").toString();
                    if (types.contains("administrative_area_level_2")) {
                        arrWOEDI[0] = JSON.getString(jsonObject, "long_name");
                    }
                    if (types.contains("street_number")) {
                        arrFullAddr[0] = JSON.getString(jsonObject, "long_name");
                    }
                    if (types.contains("premise")) {
                        arrFullAddr[0] = JSON.getString(jsonObject, "long_name");
                    }
                    if (types.contains("route")) {
                        arrFullAddr[1] = JSON.getString(jsonObject, "long_name");
                        if ("Unnamed Road".equals(arrFullAddr[1])) {
                            arrFullAddr[1] = "";
                        }
                    }
                    //sublocality_level_4, only where there is no route
                    if (types.contains("sublocality_level_4") && "".equals(arrFullAddr[1])) {
                        arrFullAddr[1] = JSON.getString(jsonObject, "long_name");
                    }
                    //sublocality_level_3
                    if (types.contains("sublocality_level_3")) {
                        arrFullAddr[2] = JSON.getString(jsonObject, "long_name");
                    }
                    //sublocality_level_2
                    if (types.contains("sublocality_level_2")) {
                        arrFullAddr[3] = JSON.getString(jsonObject, "long_name");
                    }
                    if (types.contains("sublocality_level_1")) {
                        arrFullAddr[4] = JSON.getString(jsonObject, "long_name");
                    }

                    if (types.contains("administrative_area_level_1")) {
                        arrWOEDI[1] = JSON.getString(jsonObject, "long_name");
                    }
                    if (types.contains("\"locality\"")) {
                        _locality = JSON.getString(jsonObject, "long_name");
                    }
                    if (types.contains("country")) {
                        arrWOEDI[2] = JSON.getString(jsonObject, "long_name");
                    }
                }
                if ("".equals(arrWOEDI[1])) {
                    arrWOEDI[1] = _locality;
                }
                String fullWOEID = (!"".equals(arrWOEDI[0]) ? (arrWOEDI[0] + ",") : !"".equals(arrFullAddr[4]) ? (arrFullAddr[4] + ",") : "") + arrWOEDI[1] + "/" + arrWOEDI[2];

                String fullAddress = (!"".equals(arrFullAddr[0]) ? arrFullAddr[0] + ", " : "") + (!"".equals(arrFullAddr[1]) ? arrFullAddr[1] + ", " : "") + (!"".equals(arrFullAddr[2]) ? arrFullAddr[2] + ", " : "") + (!"".equals(arrFullAddr[3]) ? arrFullAddr[3] + ", " : "") + arrFullAddr[4];

                callback.a(new WOEIDAddress(fullWOEID, fullAddress));
            } else {
                callback.a(null);
            }
        });
    }

    /**
     * Keeps everything before the first slash, e.g. "District,Province/Land" gives
     * "District,Province"; input without a slash comes back unchanged.
     */
    public static String getNoCountryFromWOEID(String woeid) {
        String result = woeid;
        if (woeid.contains("/")) {
            result = woeid.split("/")[0];
        }
        return result;
    }

    /**
     * Returns the segment after the first comma of the part before the slash, e.g.
     * "District,Province/Land" gives "Province"; with no comma it returns that part whole, e.g.
     * "Province/Land" gives "Province".
     */
    public static String getAddressCityFromWOEID(String woeid) {
        String result = woeid;


        if (woeid.contains("/")) {
            result = woeid.split("/")[0];
            if (result.contains(",")) {
                // The -1 limit keeps empty trailing segments, so "District,/Land" gives "" instead
                // of throwing for a missing index 1.
                result = result.split(",", -1)[1];
            }
        }
        return result;
    }

    /**
     * Returns the segment before the first comma, e.g. "District,Province/Land" gives "District";
     * with no slash the input comes back unchanged.
     */
    public static String getProFromWOEID(String woeid) {
        String result = woeid;


        if (woeid.contains("/")) {
            result = woeid.split("/")[0];
            if (result.contains(",")) {
                result = result.split(",")[0];
            }
        }
        return result;
    }

    /**
     * A non-static inner class, so outside Maps it can be built only through a Maps instance;
     * woeodAddress holds the "admin,admin/country" string and fullAddress the street-level text.
     */
    public class WOEIDAddress {
        public String woeodAddress;
        public String fullAddress;

        public WOEIDAddress(String woeodAddress, String fullAddress) {
            this.woeodAddress = woeodAddress;
            this.fullAddress = fullAddress;
        }
    }
}
