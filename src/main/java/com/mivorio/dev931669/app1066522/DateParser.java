package com.mivorio.dev931669.app1066522;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Feed dates: RFC 822 (RSS) and ISO 8601/W3C (Atom, Dublin Core) dates are stored as "yyyy-MM-dd HH:mm:ss" in UTC,
 * a fixed-width form whose text order is the time order (the provider sorts and compares it as text).
 */
public final class DateParser {
    private static final String STORED_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // RFC 822 without the weekday; "y" takes 2- and 4-digit years, "z" takes zone names and +hhmm offsets
    private static final String[] RFC822_FORMATS = {
            "d MMM y HH:mm:ss z", "d MMM y HH:mm z", "d MMM y HH:mm:ss", "d MMM y HH:mm", "d MMM y"
    };

    // ISO 8601 / W3C: date, optional time (seconds and fraction optional), optional Z or offset; also the stored form
    private static final Pattern ISO8601 = Pattern.compile(
            "(\\d{4}-\\d\\d-\\d\\d)(?:[T ](\\d\\d:\\d\\d)(:\\d\\d)?(?:[.,]\\d+)?)?\\s*(Z|[+-]\\d\\d(?::?\\d\\d)?)?");

    private DateParser() {}

    /** The feed date in the stored form, or "" when it cannot be read. */
    public static String parse(String raw) {
        Date date = parseDate(raw);
        // Null or unreadable input gives "", never null.
        return (date != null) ? format(date) : "";
    }

    /** The date of a stored, RFC 822 or ISO 8601 date string, or null when it cannot be read. */
    public static Date parseDate(String raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.trim();
        Matcher iso = ISO8601.matcher(s);
        if (iso.matches()) {
            String zone = iso.group(4);
            // With no zone the time is UTC, as in the RFC 822 formats.
            if (zone == null || zone.equals("Z")) {
                zone = "+0000";
            } else {
                // Offsets are turned into +hhmm for the Z pattern: "+05:30" becomes "+0530" and
                // "+05" becomes "+0500".
                zone = (zone.replace(":", "") + "00").substring(0, 5);
            }
            // A missing time becomes 00:00:00 and missing seconds become :00. Fractions are
            // dropped, so "10:15:30.250" becomes "10:15:30".
            return parse("yyyy-MM-dd HH:mm:ss Z", iso.group(1) + " "
                    + (iso.group(2) != null ? iso.group(2) : "00:00")
                    + (iso.group(3) != null ? iso.group(3) : ":00") + " " + zone);
        }
        // Weekday dropped; RFC 822's "UT" is GMT
        s = s.replaceFirst("^[A-Za-z]+,\\s*", "").replaceFirst(" UT$", " GMT");
        for (String pattern : RFC822_FORMATS) {
            Date date = parse(pattern, s);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    /** Now, in the stored form. */
    public static String getCurrentTimestamp() {
        return format(new Date());
    }

    /** How long before now the date is, e.g. "5 minutes ago". */
    public static String formatRelative(Date date, Date now) {
        // Both dates must be non-null, and the resolution is one minute. A date after now reads as
        // "in ...".
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    private static String format(Date date) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps month names and digits in English and ASCII whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat(STORED_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    // The whole text must match the pattern; times without a zone are UTC
    private static Date parse(String pattern, String s) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling them
        // over.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(s, position);
        // Any text left after the match fails the parse, so a shorter pattern cannot accept a
        // longer date.
        return (position.getIndex() == s.length()) ? date : null;
    }
}
