/*
 * Starts a service in the way the running Android version allows. On Android 8+ the started
 * service must call startForeground, as WeatherUpdateService does.
 */
package miveren.hlibs.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class HContext {

    /**
     * Like HActivity.startService: a foreground service start on Android 8+, a plain one below.
     */
    public static ComponentName startBackgroudService(Context context, Intent service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.startForegroundService(service);
        } else {
            return context.startService(service);
        }
    }
}
