/*
 * Formats the current time, or a given Date or Calendar, into fixed strings with SimpleDateFormat
 * in the device's default locale and time zone, and maps Calendar day-of-week values to short or
 * full Vietnamese labels. Each method builds its own formatter per call, so no formatter instance
 * is shared between threads.
 */
package miveren.hlibs.android.helper;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DateFormat {

    public DateFormat() {
    }

    public static String getFormat(String format) {
        SimpleDateFormat dateformat = new SimpleDateFormat(format);
        return dateformat.format(new Date());
    }

    public static String getDay() {
        SimpleDateFormat dateformat = new SimpleDateFormat("dd");
        return dateformat.format(new Date());
    }

    public static String getMonth() {
        SimpleDateFormat dateformat = new SimpleDateFormat("MM");
        return dateformat.format(new Date());
    }

    public static String getYear() {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy");
        return dateformat.format(new Date());
    }

    public static String getTime() {
        // The hh pattern is the 12-hour clock with no AM/PM marker, so 14:05:09 and 02:05:09 both
        // give 02:05:09.
        SimpleDateFormat dateformat = new SimpleDateFormat("hh:mm:ss");
        return dateformat.format(new Date());
    }

    public static String getNiceTime() {
        // Same digits as getTime without separators, e.g. 14:05:09 becomes 020509.
        SimpleDateFormat dateformat = new SimpleDateFormat("hhmmss");
        return dateformat.format(new Date());
    }

    public static String getDateShortVi() {
        SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy");
        return dateformat.format(new Date());
    }

    public static String getDateShortVi(Date date) {
        SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy");
        return dateformat.format(date);
    }

    public static String getTimeShortVi() {
        SimpleDateFormat dateformat = new SimpleDateFormat("hh:mm");
        String time = "";
        // The suffix is chosen from a separate Calendar read of AM_PM, while the hh:mm part stays
        // on the 12-hour clock.
        if (Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM) {
            time = dateformat.format(new Date()) + " sáng";
        } else {
            time = dateformat.format(new Date()) + " chiều";
        }

        return time;
    }

    public static String getViDateOfWeek() {
        return getViDateOfWeek(Calendar.getInstance());
    }

    /**
     * Short labels: CN for Sunday, T2 through T7 for Monday through Saturday.
     */
    public static String getVSDOW (Calendar mCalendar) {
        String dateOfWeek = "";
        int day = mCalendar.get(Calendar.DAY_OF_WEEK);
        // Calendar.DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so every valid value hits a
        // case; the empty initial value is returned only for a value outside that range.
        switch (day) {
            case Calendar.SUNDAY :
                dateOfWeek = "CN";
                break;
            case Calendar.MONDAY :
                dateOfWeek = "T2";
                break;
            case Calendar.TUESDAY :
                dateOfWeek = "T3";
                break;
            case Calendar.WEDNESDAY :
                dateOfWeek = "T4";
                break;
            case Calendar.THURSDAY :
                dateOfWeek = "T5";
                break;
            case Calendar.FRIDAY :
                dateOfWeek = "T6";
                break;
            case Calendar.SATURDAY :
                dateOfWeek = "T7";
                break;
        }
        return dateOfWeek;
    }

    /**
     * Full lowercase day names for the same seven cases as getVSDOW; the no-argument
     * getViDateOfWeek passes Calendar.getInstance(), so it describes today.
     */
    public static String getViDateOfWeek(Calendar mCalendar) {
        String dateOfWeek = "";
        int day = mCalendar.get(Calendar.DAY_OF_WEEK);
        switch (day) {
            case Calendar.SUNDAY :
                dateOfWeek = "chủ nhật";
                break;
            case Calendar.MONDAY :
                dateOfWeek = "thứ hai";
                break;
            case Calendar.TUESDAY :
                dateOfWeek = "thứ ba";
                break;
            case Calendar.WEDNESDAY :
                dateOfWeek = "thứ tư";
                break;
            case Calendar.THURSDAY :
                dateOfWeek = "thứ năm";
                break;
            case Calendar.FRIDAY :
                dateOfWeek = "thứ sáu";
                break;
            case Calendar.SATURDAY :
                dateOfWeek = "thứ bảy";
                break;
        }
        return dateOfWeek;
    }
}
