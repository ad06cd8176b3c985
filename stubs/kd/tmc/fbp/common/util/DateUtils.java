/*
 * Stand-in for the treasury framework's date helper (kd.tmc.fbp, neither here nor served).
 */
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {

    public static Date getCurrentTime() {
        return new Date();
    }

    /** Today at midnight. */
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date of " + pattern + ": " + text, e);
        }
    }

    /** The date cut to the day: midnight of that day. */
    public static Date getDataFormat(Date date, boolean isStart) {
        return date == null ? null : toDate(toLocalDate(date));
    }

    /** The day n days before the date. */
    public static Date getLastDay(Date date, int days) {
        return toDate(toLocalDate(date).minusDays(days));
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    public static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
