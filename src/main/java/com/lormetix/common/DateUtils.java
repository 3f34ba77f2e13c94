package com.lormetix.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Set of common Date utilities.
 */
public class DateUtils {

    /**
     * Convert long value as date long value into java.util.Date
     * @param dateLongValue value to convert to Date
     * @return Date parsed from long value, or null for 0.
     */
    public static Date toDate(long dateLongValue)
    {
        // 0 means "no date", so the epoch instant itself can't be returned as a Date.
        if (dateLongValue == 0) {
            return null;
        }

        Date resultDate = null;
        try {
            resultDate = new Date(dateLongValue);
        } catch (Exception e) {
            resultDate = new Date();
        }

        return resultDate;
    }

    /**
     * Format java Date into given pattern.
     *
     * @param value value to format
     * @return formatted date as string, empty for null
     */
    public static String formatDate(Date value, String pattern) {
        String result = "";
        if (value != null) {
            // SimpleDateFormat is not thread-safe, so each call gets its own. Names follow the
            // device locale, and an invalid pattern throws IllegalArgumentException.
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
            result = sdf.format(value);
        }
        return result;
    }

    /**
     * Get current UTC time milliseconds.
     * @return UTC time milliseconds
     */
    public static long getUtcMillis() {
        // Epoch milliseconds are the same in every time zone, so no offset is applied.
        Calendar calendar = Calendar.getInstance();

        return calendar.getTime().getTime();
    }

}
