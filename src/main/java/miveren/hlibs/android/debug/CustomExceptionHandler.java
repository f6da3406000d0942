/*
 * Keeps a running crash log in the default shared preferences, then lets the previously installed
 * handler finish the crash. Each report holds a time stamp, the exception line and its stack
 * frames. It is put in front of the earlier reports stored under st_lastcrash, so the newest crash
 * reads first.
 */
package miveren.hlibs.android.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;
    Context context;

    public CustomExceptionHandler(Context context) {
        this.context = context;
        // The handler that is the default at construction time is the one called after logging.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lastCrash = prefs.getString("st_lastcrash", "");

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        printWriter.close();

        StackTraceElement[] arr = e.getStackTrace();
        // Hour and minute, then day, month and two-digit year, in the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm_dd/MM/yy");
        String dateString = formatter.format(new Date());
        String report = "---------" + dateString + "---------\n";
        report += e.toString() + "\n";
        for (StackTraceElement anArr : arr)
            report += "    " + anArr.toString() + "\n";

        report += "-------------------------------\n\n";
        report += lastCrash;
        // Written at once: the default handler ends the process right after.
        prefs.edit().putString("st_lastcrash", report).commit();

        defaultHandler.uncaughtException(t, e);
    }
}
