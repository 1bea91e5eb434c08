package com.quademex.azs.lib.formatters.date_formatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Converts dates between Calendar and the text forms of the screens and of the SAP service:
 * screens use "dd.MM.yyyy", SAP dates are "yyyyMMdd", SAP transaction dates are the SAP
 * timestamp "yyyyMMddHHmmss". All forms use the default time zone.
 */
public class BnDateFormatter {

    private static final String FORMATTED_DATE_PATTERN = "dd.MM.yyyy";
    private static final String SAP_DATE_PATTERN = "yyyyMMdd";
    private static final String SAP_TRANSACTION_HISTORY_DATE_PATTERN = "yyyyMMddHHmmss";

    private static final Locale LOCALE = new Locale("ru", "RU");

    /**
     * Screen form "dd.MM.yyyy", e.g. "05.03.2024". null gives "".
     */
    public static String formattedDateString(Calendar calendar) {
        return format(calendar, FORMATTED_DATE_PATTERN);
    }

    /**
     * Reads the screen form "dd.MM.yyyy" to a Calendar at 00:00:00.000 of that day, so two
     * fields with the same day compare equal. null, "" or other text gives null.
     */
    public static Calendar calendarFromFormattedDateString(String dateString) {
        return parse(dateString, FORMATTED_DATE_PATTERN);
    }

    /**
     * SAP date "yyyyMMdd", e.g. "20240305". null gives "".
     */
    public static String sapFormattedDateString(Calendar calendar) {
        return format(calendar, SAP_DATE_PATTERN);
    }

    /**
     * Reads a SAP date "yyyyMMdd" to a Calendar at 00:00:00.000. Never returns null: SAP's
     * initial date "00000000", "", null or other text give a Calendar at 0 ms, which callers such
     * as Promotion read as "no date".
     */
    public static Calendar calendarFromSapFormattedDateString(String dateString) {
        Calendar calendar = parse(dateString, SAP_DATE_PATTERN);
        if (calendar == null) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(0);
        }
        return calendar;
    }

    /**
     * Reads the DATE of a transaction history row, a SAP timestamp "yyyyMMddHHmmss", e.g.
     * "20240305143000" for 05.03.2024 14:30:00. null, "" or other text gives null, which
     * formattedDateString shows as "".
     */
    public static Calendar calendarFromSapTransactionHistoryDateString(String dateString) {
        return parse(dateString, SAP_TRANSACTION_HISTORY_DATE_PATTERN);
    }

    /**
     * Formats with a SimpleDateFormat pattern in Russian, e.g. "dd MMMM yyyy" gives
     * "05 марта 2024". null gives "".
     */
    public static String format(Calendar calendar, String pattern) {
        if (calendar == null) return "";
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, LOCALE);
        dateFormat.setTimeZone(calendar.getTimeZone());
        return dateFormat.format(calendar.getTime());
    }

    private static Calendar parse(String dateString, String pattern) {
        if (dateString == null) return null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, LOCALE);
        // Strict, so "00000000" or "31.02.2024" are rejected instead of rolled over.
        dateFormat.setLenient(false);
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateFormat.parse(dateString.trim()));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }
}
