/*
 * Static wrappers over the app's default SharedPreferences, so every method reads and writes one
 * shared store and callers share keys. Writes use apply(), which updates the in-memory values at
 * once and saves to disk in the background. Missing keys read as "" for strings and false for
 * booleans.
 */
package miveren.hlibs.android.configs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class AppConfigs {
    /**
     * @param key : Tập key để lưu trữ config
     * @param val : biến cần lưu
     * @Description : Lưu trữ dữ liệu vào bộ nhớ
     */
    public static void putString(Context context, String key, String val) {
        getPrefs(context).edit().putString(key, val).apply();
    }

    /**
     *
     * @param key : key cần lấy trong bộ nhớ
     * @return Lấy dữ liệu trong bộ nhớ
     */
    public static String getString(Context context,String key) {
        return getPrefs(context).getString(key, "");
    }

    /**
     * @return Lấy SharePreference của phần mềm
     */
    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }


    /**
     *
     * @param key : key cần để remove trong bộ nhớ
     */
    public static void remove(Context context,String key) {
        getPrefs(context).edit().remove(key).apply();
    }


    /**
     * @param key : Tập key để lưu trữ config
     * @param val : biến cần lưu
     * @Description :  Lưu trữ dữ liệu vào bộ nhớ
     */
    public static void setString(Context context,String key, String val) {
        // Writes exactly as putString does, so both names reach the same key.
        getPrefs(context).edit().putString(key, val).apply();
    }


    /**
     * @param key : Tập key để lưu trữ config
     * @param val : biến cần lưu
     * @Description :  Lưu trữ dữ liệu vào bộ nhớ
     */
    public static void putBool(Context context,String key, Boolean val) {
        // Calls PreferenceManager directly instead of getPrefs, which gives the same default
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(key, val)
                .apply();
    }

    /**
     * @param key : Tập key để lưu trữ config
     * @return Lấy dữ liệu Bool
     * @Description : Lấy cấu hình dưới dạng bool trong bộ nhớ
     */
    public static boolean getBool(Context context,String key) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(key, false);
    }


    /***
     * @return : Lấy về gói list
     */
    public static Set<String> getList(Context context,String key) {
        int sdk_version = Build.VERSION.SDK_INT;
        SharedPreferences prefs = getPrefs(context);
        // On Honeycomb and later the value is read as a string set, and a missing key returns
        // null, so callers must check for null.
        if (sdk_version >= Build.VERSION_CODES.HONEYCOMB) {
            return prefs.getStringSet(key, null);
        } else {
            // Below Honeycomb the set is rebuilt from one string joined by "||"; Pattern.quote is
            // needed because split takes a regex, in which | is an operator. A missing key gives
            // an empty set, and empty pieces, as in "a||||b", are dropped.
            Set<String> addresses = new HashSet<>();
            String rawAddresses = prefs.getString(key, "");
            if (!"".equals(rawAddresses)) {
                String[] items = rawAddresses.split(Pattern.quote("||"));
                for (String item : items) {
                    if (!"".equals(item) && item != null)
                        addresses.add(item);
                }
            }
            return addresses;
        }
    }

}
