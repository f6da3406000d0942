/*
 * Static helpers for timed waiting, vibration, launching apps or their store page, reading device
 * properties, and running shell or su commands. Most methods catch their own exceptions and print
 * or ignore them, so callers get no failure signal except through a boolean, an empty string or a
 * callback result. runSU blocks until its su process ends, while testSU moves that wait onto a new
 * thread.
 */
package miveren.hlibs.android.systems;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import miveren.hlibs.java.Callback;
import miveren.hlibs.java.Supplier;

import java.io.DataOutputStream;
import java.lang.reflect.Method;

/**
 * Contains methods for running system commands on linux.
 */
public class Systems {

    /**
     * Sleep 100 ms at a time while the condition holds. At most loops times.
     */
    public static void SW(Supplier<Boolean> action, int loops) {
        // Example with loops = 3 while the condition stays true: it is checked three times and
        // sleeps twice, about 200 ms in total; loops of 1 or less returns after the first true
        // check without sleeping.
        int counter = 0;
        while (action.get()) {
            counter++;
            if (counter >= loops) return;
            Sleep(100);
        }
    }

    /**
     * Equivalent to Thread.Sleep(n).
     *
     * @param dTime time in milisecond.
     */
    public static void Sleep(int dTime) {
        try {
            Thread.sleep(dTime);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets callers see it; it also makes any later
            // Thread.sleep throw at once, so loops built on Sleep stop actually waiting for the
            // rest of their count.
            Thread.currentThread().interrupt();
        } catch (Exception ignore) {

        }
    }

    /**
     * Sleep until function return false. At most loops times.
     *
     * @param s the condition function.
     */
    public static void SleepWait(Supplier<Boolean> s, int loops) {
        // Same counting as SW but with 1000 ms pauses: loops = 3 gives at most two one-second
        // sleeps.
        int counter = 0;
        while (s.get()) {
            counter++;
            if (counter >= loops) return;
            Sleep(1000);
        }
    }

    /**
     * Enable the device vibration with input time.
     *
     * @param dTime   time to vibrate our device.
     * @param context the context to execute.
     */
    public static void Vibrate(int dTime, Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // VibrationEffect exists only from API 26, so older devices use the millisecond overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(dTime, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            v.vibrate(dTime);
        }
    }

    /**
     * Equivalent to Runtime.getRuntime().exec("YOUR_COMMAND");
     */
    public static void exec(String command) {
        // The started process is neither waited on nor read, so this returns while the command may
        // still be running.
        try {
            //this function itself is a wrapper for the standard function.
            Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void exec_package(Context ac, String packagename) {
        try {
            // getLaunchIntentForPackage returns null for packages without a launcher activity; any
            // exception from the lookup or the start falls back to the store page.
            Intent start = ac.getPackageManager().getLaunchIntentForPackage(packagename);
            ac.startActivity(start);
        } catch (Exception ex) {
            openPlayMarket(ac, packagename);
        }
    }

    public static int getIntTimeSpan() {
        long msSpan = System.currentTimeMillis();
        // Whole seconds since the epoch, truncated by the cast: 12,345 ms becomes 12.
        return (int) (msSpan / 1000);
    }

    @SuppressLint("MissingPermission")
    public static String getPhoneNumber(Context c) {
        TelephonyManager tMgr = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns "" only when both permissions are denied; holding either one reaches
        // getLine1Number, which may itself return null or an empty string.
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        return tMgr.getLine1Number();
    }

    public static String getProp(String propName, Context context) {
        try {
            ClassLoader cl = context.getClassLoader();
            // SystemProperties is not public API, so it is loaded by name and its get(String) is
            // called through reflection; any failure along the way ends in the empty-string
            // return.
            Class systemProp = cl.loadClass("android.os.SystemProperties");

            //Parameters Types
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = new Class[1];
            paramTypes[0] = String.class;

            Method get = systemProp.getMethod("get", paramTypes);

            //Parameters
            Object[] params = new Object[1];
            params[0] = propName;

            // The class object passed as receiver is ignored because get is static.
            return (String) get.invoke(systemProp, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isAppInstalled(String packagename, Context ac) {
        PackageManager packageManager = ac.getPackageManager();
        boolean app_installed;
        try {
            // Only NameNotFoundException means not installed; other exceptions from the package
            // manager propagate to the caller.
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public static void openPlayMarket(Context ac, String packagename) {
        try {
            // The market: scheme needs a store app; when none handles it, the same id is opened as
            // a web page, and a failure there is not caught.
            ac.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename)));
        } catch (ActivityNotFoundException anfe) {
            ac.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packagename)));
        }
    }

    public static void runApp(String packageName, Context context) {
        Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (mIntent == null) return;

        // NEW_TASK lets a non-Activity context start the activity; CLEAR_TOP reuses an existing
        // instance of the target by finishing activities above it.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.setPackage(packageName);

        context.startActivity(mIntent);
    }

    /**
     * Execute the input command with su permission. Use this if the "su" permission is granted.
     */
    public static void runSU(String command) {
        try {
            Process suProcess = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());
            // The command and an exit line go to the su shell's standard input; waitFor then
            // blocks the caller until the shell ends, and every failure, including a denied su, is
            // swallowed.
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            suProcess.waitFor();
        } catch (Exception ignored) {
        }

    }

    public static void testSU() {
        // Fire-and-forget probe whose result is discarded.
        testSU(null);
    }

    public static void testSU(Callback<Boolean> callback) {
        // Runs on a new thread because waitFor blocks until su ends, so the callback is invoked on
        // that thread rather than the UI thread.
        new Thread(() -> {
            try {
                Process suProcess = Runtime.getRuntime().exec("su");
                DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());

                os.writeBytes("exit\n");

                os.flush();
                os.close();
                // Exit status 0 counts as granted; a nonzero status or any exception, such as su
                // being absent, reports false.
                boolean granted = suProcess.waitFor() == 0;
                if (callback != null) callback.invoke(granted);
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) callback.invoke(false);
            }
        }).start();
    }
}
