/*
 * Opens a date picker dialog set to a given calendar's day, and the date the user picks goes to
 * the listener.
 */
package app.util.android.common;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;

public class DatePickerUtils {

    /**
     * Opens a date picker on the calendar's day.
     */
    public static void showDatePicker(Context context, Calendar calendar,
                                      DatePickerDialog.OnDateSetListener listener) {
        // Calendar.MONTH is zero-based, the same form DatePickerDialog takes, so the month passes
        // through without a shift.
        new DatePickerDialog(context, listener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
