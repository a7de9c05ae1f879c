package com.melvitix.pe.common.util.beanmap.valuetransformer;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具.
 *
 * <p>Turns dates, calendars, milliseconds and text into {@link Date}, {@link Time} and
 * {@link Timestamp}. Null and blank text give null; text that fits none of the patterns throws
 * IllegalArgumentException.
 */
public abstract class DateUtils {

    private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss",
            "yyyyMMdd", "HH:mm:ss", "HHmmss" };

    private DateUtils() {
    }

    public static Date toDate(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Date) {
            return (Date) obj;
        }
        if (obj instanceof Calendar) {
            return ((Calendar) obj).getTime();
        }
        if (obj instanceof Number) {
            return new Date(((Number) obj).longValue());
        }
        String s = String.valueOf(obj).trim();
        if (s.length() == 0) {
            return null;
        }
        for (int i = 0; i < PATTERNS.length; i++) {
            if (PATTERNS[i].length() != s.length()) {
                continue;
            }
            SimpleDateFormat df = new SimpleDateFormat(PATTERNS[i]);
            df.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = df.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) {
                return d;
            }
        }
        throw new IllegalArgumentException("can not convert [" + s + "] to date");
    }

    public static Time toTime(Object obj) {
        if (obj == null || obj instanceof Time) {
            return (Time) obj;
        }
        Date d = toDate(obj);
        return d == null ? null : new Time(d.getTime());
    }

    public static Timestamp toTimestamp(Object obj) {
        if (obj == null || obj instanceof Timestamp) {
            return (Timestamp) obj;
        }
        if (obj instanceof String) {
            // JDBC escape form keeps fractions finer than a millisecond.
            try {
                return Timestamp.valueOf(((String) obj).trim());
            } catch (IllegalArgumentException e) {
                // other forms below
            }
        }
        Date d = toDate(obj);
        return d == null ? null : new Timestamp(d.getTime());
    }
}
