/*
 * Builds a per-device identifier once per process and keeps it in a static field for later calls;
 * the suffix comes from the eth0 MAC address when that file is readable, otherwise from an
 * 8-character random code persisted in default shared preferences so it survives restarts.
 */
package miveren.hlibs.android.helper;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

public class Indentity {
    
    /*
     * [model]_[mac], or [model]_[random code] when no mac address is readable
     */
    private static String cachedIdentity = "";

    public static String getIndentity(Context context) {
        if (cachedIdentity.equals("")) {
            // trim removes the newline that readStringFile appends after each line.
            String mac = Assets.readStringFile("/sys/class/net/eth0/address").trim();
            if (!"".equals(mac)) {
                // Drops the first six characters and the colons: 00:11:22:33:44:55 becomes
                // 22334455.
                cachedIdentity = Build.MODEL + "_" + mac.substring(6).replace(":", "");
            }
            else {
                String rd = PreferenceManager.getDefaultSharedPreferences(context).getString("_rdcode", "");
                if ("".equals(rd)) {
                    rd = Random.getRandomString(8);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("_rdcode", rd).apply();
                }
                cachedIdentity = Build.MODEL + "_" + rd;
            }
        }
        return cachedIdentity;
    }
}
