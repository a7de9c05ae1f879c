/*
 * Converts a decimal amount string into uppercase Chinese money words. normalAmount splits and
 * normalizes the text; toChineseAmount then cuts the integer digits into four-digit sections,
 * writes each nonzero digit with its place unit and each section with its large unit, and uses two
 * flags to fold runs of zeros into one 零. The fraction then yields 角 and 分, or 整 when it is zero.
 */
package com.melvitix.pe.utils;

import java.math.BigInteger;

/**
 * 将数字转换成中文大写形式。
 */
public class ChineseMoneyUtil {

    private static final String[] digits = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};

    /**
     * Indexed by a digit's distance from the right end of its section, so a section holds at most
     * four digits.
     */
    private static final String[]   radices    = {"", "拾", "佰", "仟"};
    /**
     * Indexed by a section's distance from the last section; the 20-digit cap in normalAmount
     * keeps sections at five or fewer.
     */
    private static final String[]   bigRadices = {"圆", "万", "亿", "万亿", "亿亿"};
    private static final String[]   decimals   = {"角", "分"};
    private static final String     CN_ZERO    = "零";
    private static final String     CN_DOLLAR  = "圆";
    private static final String     CN_INTEGER = "整";

    private static class Amount {
        public String intPart;
        public String decPart;
    }

    /**
     * 将一个字符串类型的数据转换成中文大写
     * @param amountStr 字符串类型的金额
     * @return 转换过的字符串金额
     */
    public static String toChineseAmount(String amountStr) {
        Amount a = normalAmount(amountStr);
        StringBuffer buf = new StringBuffer();
        boolean lastSectionZero = false;
        // Up to 20 digits, beyond int; only its sign is used.
        int intvalue = new BigInteger(a.intPart).signum();
        // At most two digits after normalAmount, so 0 to 99, used only to test for a zero
        // fraction; non-digit text makes Integer.valueOf throw NumberFormatException.
        int decvalue = Integer.valueOf(a.decPart);

        if (intvalue == 0 && decvalue == 0) {
            return buf.append(CN_ZERO).append(CN_DOLLAR).toString();
        }

        if (intvalue != 0) {// 整数部分不为0
            String[] sec = null;
            // The leading partial section takes r digits: "123456" gives q=1, r=2 and sections
            // "12", "3456", read as 壹拾贰万 then 叁仟肆佰伍拾陆圆.
            int q = a.intPart.length() / 4;
            int r = a.intPart.length() % 4;
            int j = 0;

            if (r != 0) {
                sec = new String[q + 1];
                sec[0] = a.intPart.substring(0, r);
                j = 1;
            } else {
                sec = new String[q];
            }

            for (int k = 0; k < q; k++) {
                sec[k + j] = a.intPart.substring(r + k * 4, r + (k + 1) * 4);
            }

            for (int i = 0; i < sec.length; i++) {
                // lastSectionZero means a 零 is already written, so lastCharZero starts from it.
                boolean lastCharZero = lastSectionZero;
                for (int j2 = 0; j2 < sec[i].length(); j2++) {
                    char c = sec[i].charAt(j2);
                    if (c < '0' || c > '9') {
                        throw new IllegalArgumentException("amount must be digits.");
                    }
                    if (c != '0') {
                        // A deferred 零 is written only if none was emitted: "1001" gives 壹仟零壹.
                        if (lastCharZero && !lastSectionZero) {
                            buf.append(CN_ZERO);
                        }
                        buf.append(digits[c - '0']);
                        buf.append(radices[sec[i].length() - j2 - 1]);
                        lastSectionZero = lastCharZero = false;
                    } else {
                        if (j2 == 0) {
                            if (!lastSectionZero) {
                                buf.append(CN_ZERO);
                                lastSectionZero = true;
                                lastCharZero = true;
                            }
                        } else {
                            lastCharZero = true;
                        }
                    }

                }
                if (!lastSectionZero) {
                    // A last section ending in zeros writes no trailing 零: "10" gives 壹拾圆, and
                    // "10.05" adds the 零 later, giving 壹拾圆零伍分.
                    if (i == sec.length - 1 && lastCharZero) {
                        lastSectionZero = true;
                    }
                    String u = bigRadices[sec.length - i - 1];
                    buf.append(u);
                    // Setting lastSectionZero stops the next section adding a second 零, so
                    // "100001" gives 壹拾万零壹圆.
                    if (!lastSectionZero && lastCharZero) {
                        buf.append(CN_ZERO);
                        lastSectionZero = true;
                    }
                } else if (i == sec.length - 1) {
                    // An all-zero last section still ends with 圆, without a 零 before it:
                    // "100000" gives 壹拾万圆整.
                    if (buf.toString().endsWith(CN_ZERO)) {
                        buf.setLength(buf.length() - 1);
                    }
                    buf.append(CN_DOLLAR);
                }
            }
        }

        if (decvalue == 0) {
            buf.append(CN_INTEGER);
        } else {
            if (lastSectionZero) {
                buf.append(CN_ZERO);
            }
            for (int i = 0; i < decimals.length && i < a.decPart.length(); i++) {
                char c = a.decPart.charAt(i);
                if (c != '0') {
                    buf.append(digits[c - '0']);
                    buf.append(decimals[i]);
                } else if (i == 0 && a.decPart.charAt(1) != '0' && intvalue != 0 && !lastSectionZero) {
                    buf.append(CN_ZERO);
                }
            }
        }

        return buf.toString();
    }

    /**
     * 将字符串类型的金额拆分为整数部分和小数部分（小数保留两位）
     * @param amountStr 字符串类型的金额
     * @return 拆分后的金额
     */
    private static Amount normalAmount(String amountStr) {
        // The fraction is cut, not rounded: "3.456" keeps "45".
        int i = amountStr.indexOf(".");
        Amount a = new Amount();

        a.intPart = amountStr;
        if (i >= 0) {
            a.intPart = amountStr.substring(0, i);
            a.decPart = amountStr.substring(i + 1);
        }
        if (a.intPart.length() > 20) {
            throw new IllegalArgumentException("amount's integer part can't exceed 20 digits.");
        }
        if (a.intPart.length() == 0)
            a.intPart = "0";
        if (a.decPart == null || a.decPart.length() == 0) {
            a.decPart = "00";
        }
        if (a.decPart.length() > 2) {
            a.decPart = a.decPart.substring(0, 2);
        }
        return a;
    }

}
