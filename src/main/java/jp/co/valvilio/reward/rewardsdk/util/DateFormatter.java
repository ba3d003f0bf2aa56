package jp.co.valvilio.reward.rewardsdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The date forms the SDK stores, sends and puts in cookies.
 */
public class DateFormatter {

    /**
     * A new format on each call, as SimpleDateFormat isn't thread-safe. Locale.US keeps day and
     * month names English, and GMT makes the text the same on every device.
     */
    private static SimpleDateFormat pattern(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    public static String formatSessionTime(Date date) {
        return pattern("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static Date parseSessionTime(String time) throws ParseException {
        return pattern("yyyy-MM-dd HH:mm:ss").parse(time);
    }

    public static String formatRequestTime(Date date) {
        // Millisecond precision in 17 digits with no separators.
        return pattern("yyyyMMddHHmmssSSS").format(date);
    }

    /**
     * The purchase date as a claim address gives it.
     */
    public static String format(Date date) {
        return pattern("yyyyMMdd").format(date);
    }

    /**
     * The expiry of a cookie set at the given date: a year later.
     */
    public static Date cookieExpiry(Date date) {
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(date);
        // Calendar clamps a leap day to the last day of that month in the next year.
        expiry.add(Calendar.YEAR, 1);
        return expiry.getTime();
    }

    public static String formatCookieDate(Date date) {
        // The literal 'GMT' is only right because pattern sets the zone to GMT.
        return pattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").format(date);
    }
}
