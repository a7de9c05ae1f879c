/*
 * Static helpers for JSP expressions: day differences between dates, and addition and subtraction
 * of amounts given as mixed types. toDays turns each date into a day count and the two counts are
 * subtracted. Before any arithmetic, toBigDecimal converts each amount, and null counts as zero.
 */
package com.melvitix.pe.channel.http.tag;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

/**
 * 一些有用的工具方法，通过UtilTag(短名称为fu)在JSP中使用，特别是计算相应的函数。
 * 
 *
 */
public class UtilTag {
    //////////////////////////////////////////////////////////////////////////////
    ////////////////////// DATE ///////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////
    /**
     * 将参数的日期与系统当前日期比较，返回相差的天数(输入日期 - 当前日期)。
     * 如果日期为空，返回999999999;
     * 
     */
    public static int distance(Date date1) {
        // Measures against the current moment, so the result is the day difference from today in
        // the default calendar.
        return distance(date1, new Date(System.currentTimeMillis()));
    }

    /**
     * 计算两个日期之间的天数(date1 - date2)。
     * 如果日期为空，返回999999999;
     * 
     */
    public static int distance(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            // Returned in place of a result whenever either date is null.
            return 999999999;
        }
        
        // Compares calendar days rather than elapsed 24-hour periods: 23:59 on one day and 00:01
        // on the next differ by 1.
        return toDays(date1) - toDays(date2);
    }
    
    /**
     * 按年累加天数，计算日期距时间零点所在年份首日的天数。
     */
    private static int toDays(Date date) {
        // Starts at -1 because DAY_OF_YEAR is 1-based, so the first day of the starting year maps
        // to 0.
        int dayOffset = -1;
        
        Calendar c = Calendar.getInstance();
        Calendar timeZero = Calendar.getInstance();
        timeZero.setTimeInMillis(0L);
        c.setTime(date);
        
        // Adds each whole year from the time-zero year up to, but not including, the date's year;
        // getActualMaximum gives 366 in leap years. For example, 3 Jan 1971 with time zero in 1970
        // gives -1 + 365 + 3 = 367.
        while(timeZero.get(Calendar.YEAR) < c.get(Calendar.YEAR)) {
            dayOffset += timeZero.getActualMaximum(Calendar.DAY_OF_YEAR);
            timeZero.add(Calendar.YEAR, 1);
        }
        dayOffset += c.get(Calendar.DAY_OF_YEAR); //天数从1开始。
        return dayOffset;
    }

    //////////////////////////////////////////////////////////////////////////////
    ////////////////////// BigDecimal /////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////
    /**
     * 尝试将参数对象转化成BigDecimal。
     */
    private static BigDecimal toBigDecimal(Object obj) {
        if (obj == null) {
            return BigDecimal.ZERO;
        }
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        if (obj instanceof String) {
            // A String that is not BigDecimal number syntax throws NumberFormatException.
            return new BigDecimal((String) obj);
        }
        if (obj instanceof BigInteger) {
            return new BigDecimal((BigInteger) obj);
        }
        // Integer, Long and Short go through exact integral constructors.
        if (obj.getClass() == int.class || obj.getClass() == Integer.class) {
            return new BigDecimal(((Integer) obj).intValue());
        }
        if (obj.getClass() == long.class || obj.getClass() == Long.class) {
            return new BigDecimal(((Long) obj).longValue());
        }
        if (obj.getClass() == short.class || obj.getClass() == Short.class) {
            return new BigDecimal(((Short) obj).shortValue());
        }
        if (obj instanceof Number) {
            // Other Number types pass through their double value; a Float 0.1f becomes
            // 0.10000000149011612 because the float's binary value is widened first.
            return BigDecimal.valueOf(((Number) obj).doubleValue());
        }
        // Any non-numeric type counts as zero rather than failing.
        return BigDecimal.ZERO;
    }

    /**
     * 返回两个金额对象的相加结果，空值按0计算。
     * @param o1 计算的对象
     * @param o2 计算的对象
     * @return o1与o2相加的结果
     */
    public static BigDecimal addAmount(Object o1, Object o2) {
        return toBigDecimal(o1).add(toBigDecimal(o2));
    }

    /**
     * 返回两个金额对象的相减结果，空值按0计算。
     * @param o1 计算的对象
     * @param o2 计算的对象
     * @return o1与o2相减的结果
     */
    public static BigDecimal subtractAmount(Object o1, Object o2) {
        return toBigDecimal(o1).subtract(toBigDecimal(o2));
    }

}
