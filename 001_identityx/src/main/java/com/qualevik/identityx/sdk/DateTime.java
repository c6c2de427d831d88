/*
 * Formats dates and times in the device locale's short styles. String inputs go through parseDate,
 * which turns unparsable text into the epoch, while a null Date stands for the current moment.
 */
package com.qualevik.identityx.sdk;

import com.qualevik.identityx.api.util.Strings;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTime {

    public static String getFormattedDate(String time) {
        return(getFormattedDate(parseDate(time)));
    }

    /**
     * A null date is formatted as the current date rather than failing.
     */
    public static String getFormattedDate(Date date) {
        if (date == null) {
            date = new Date();
        }
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        return(dateFormat.format(date));
    }

    public static String getFormattedTime(String time) {
        return(getFormattedTime(parseDate(time)));
    }

    public static String getFormattedTime(Date date) {
        if (date == null) {
            date = new Date();
        }
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        return(timeFormat.format(date));
    }

    /**
     * date must not be null, since unlike the other methods there is no fallback. A moment earlier
     * today shows only its time, while one from yesterday or any other day shows only its date.
     */
    public static String getFormattedTimeAndDate(Date date) {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        Calendar today = Calendar.getInstance();
        Calendar claimx_time = Calendar.getInstance();
        claimx_time.setTime(date);

        // All three fields are compared, because the day of month alone would also match the same
        // day in another month or year.
        if ((today.get(Calendar.YEAR) == claimx_time.get(Calendar.YEAR)) &&
                (today.get(Calendar.MONTH) == claimx_time.get(Calendar.MONTH)) &&
                (today.get(Calendar.DAY_OF_MONTH) == claimx_time.get(Calendar.DAY_OF_MONTH))) {
            return (timeFormat.format(date));
        }
        return(dateFormat.format(date));
    }

    private static Date parseDate(String time) {
        try {
            return(Strings.getDateFromString(time));
        } catch (Exception e) {
            // Any parse failure yields new Date(0), the epoch, so callers get a fixed date instead
            // of an exception.
            return(new Date(0));
        }
    }
}
