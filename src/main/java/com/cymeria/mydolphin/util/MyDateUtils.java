/*
 * Converts backend date strings to Date and formats the hours and minutes left between two
 * calendar times.
 */
package com.cymeria.mydolphin.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MyDateUtils {

    /**
     * A backend date such as "25/12/2017" (the format MoreActivity compares it in), or null.
     */
    public static Date getDateForCalendar(String date) {
        if (date == null) return null;
        try {
            // A new formatter is made on each call; unparseable text gives null rather than an
            // exception.
            return new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Time from now until next as "HH:MM" (hours may exceed 24).
     */
    public static String getTimeDiff(Calendar next, Calendar now) {
        // Whole minutes, truncated: 26 hours 5 minutes 40 seconds gives 1565, shown as "26:05".
        // The format assumes next is not before now.
        long minutes = (next.getTimeInMillis() - now.getTimeInMillis()) / 60000;
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }
}
