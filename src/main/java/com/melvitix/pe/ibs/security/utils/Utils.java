/*
 * Static helpers that build a randomly permuted array of row indexes, and that round amount
 * strings and group their digits with commas.
 */
package com.melvitix.pe.ibs.security.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;

public class Utils {
    
	private static SecureRandom secureRandom = new SecureRandom();
	
	/**
     * 随机行下标排序
     * 
     * @param lines
     *            总行数
     * @param needShuffle
     *            是否打乱顺序
     * @return 行下标
     */
    public static int[] shuffleLines(int lines, boolean needShuffle) {

        int[] line = new int[lines];
        for (int i = 0; i < lines; i++) {
            line[i] = i;
        }
        
        // 使用SecureRandom随机交换行下标
        if (needShuffle) {
            // Makes lines random swaps between two positions, so the result is always a
            // permutation of 0..lines-1. When lines is 0, the loop never calls nextInt.
            for (int i = 0; i < lines; i++) {
                int l1 = secureRandom.nextInt(lines);
                int l2 = secureRandom.nextInt(lines);
                if (l1 != l2) {
                    int z = line[l1];
                    line[l1] = line[l2];
                    line[l2] = z;
                }
            }
        }

        return line;
    }

    /**
     * 金额规范化，四舍五入保留2位小数
     * 
     * @param amountStr 金额
     * @return 规范后金额
     */
    public static String normalizeAmount(String amountStr) {

        if (amountStr == null || amountStr.trim().length() == 0) {
            amountStr = "0";
        }

        // HALF_UP rounds ties away from zero: "12.345" becomes 12.35, and "-1.005" becomes -1.01.
        // Null or blank input yields "0.00", and non-numeric text throws NumberFormatException.
        BigDecimal dec = new BigDecimal(amountStr.trim()).setScale(2, RoundingMode.HALF_UP);
        return dec.toPlainString();
    }

    /**
     * 将金额字串进行格式化，以'.'分隔小数部分，两位小数位，金额字串三位一组分隔
     * 
     * @param amountStr 待格式化
     * @return 已格式
     */
    public static String formatAmount(String amountStr) {

        int index = amountStr.indexOf(".");
        StringBuffer buf = new StringBuffer();

        // Requires a '.' followed by at least two digits, as normalizeAmount produces. tail is the
        // length of the leading partial group. For "1234567.89", index 7 gives tail 1, so "1," is
        // written first, then "234", ",567" and ".89".
        int tail = index % 3;
        if (tail != 0) {
            for (int i = 0; i < tail; i++) {
                buf.append(amountStr.charAt(i));
            }

            if (index / 3 != 0) {
                buf.append(",");
            }
        }

        for (int i = tail; i < index; i += 3) {
            if (i != tail) {
                buf.append(",");
            }

            buf.append(amountStr.charAt(i));
            buf.append(amountStr.charAt(i + 1));
            buf.append(amountStr.charAt(i + 2));
        }

        buf.append(".");
        buf.append(amountStr.charAt(index + 1));
        buf.append(amountStr.charAt(index + 2));

        return buf.toString();
    }
    
}
