package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static final String DATE_FORMAT = "yyyy.MM.dd";
    public static final String FULL_DATE_TIME_FORMAT = "yyyy.MM.dd HH:mm";

    /**
     * Whole days, rounded down: 47 hours give 1.
     */
    public static long millisToDays(long millis) {
        // This is plain division, so a 23-hour daylight-saving day gives 0 days.
        return millis / (24L * 60 * 60 * 1000);
    }

    /**
     * Midnight at the start of the given day in the local time zone. The month is 0-based, as
     * DatePickerDialog reports it.
     */
    public static Calendar createDateCalendar(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Clears the time of day that getInstance fills in, so the result is exactly midnight.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    public static String formatDate(long timeInMillis, String format) {
        // A new formatter is made per call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(timeInMillis));
    }
}
