package com.zaldelin.tucky.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date conversions for the hub and the screens. The ISO form is UTC with a literal 'Z', the form
 * EventCell parses back; the date-only form uses the device zone.
 */
public class DateUtil {

    private static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat(ISO_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    // Example: 1 March 2024 08:30:00 UTC gives "2024-03-01T08:30:00Z".
    public static String dateToIsoString(Date date) {
        return isoFormat().format(date);
    }

    /**
     * Returns null when the text is not in the ISO form.
     */
    public static Date isoStringToDate(String date) {
        try {
            return isoFormat().parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String dateToStringDate(Date date) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
    }

    /**
     * Returns null when the text is not in the yyyy-MM-dd form.
     */
    public static Date dateStringToDate(String date) {
        try {
            return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String dateToString(Date date, String pattern, Locale locale) {
        return new SimpleDateFormat(pattern, locale).format(date);
    }
}
