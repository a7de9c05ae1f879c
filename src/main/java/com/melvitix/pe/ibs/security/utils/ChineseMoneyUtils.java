/*
 * Converts a decimal amount string into upper-case Chinese money characters; for example,
 * "1005.30" gives 壹仟零伍圆叁角. normalAmount splits the string at the dot into an integer part of at
 * most 20 digits and a fraction of at most two digits. toChineseAmount reads the integer part in
 * four-digit groups, each followed by its large unit. It then appends the 角/分 digits, or 整 when
 * the fraction is zero. Zero flags carried across groups decide where a single 零 is written.
 */
package com.melvitix.pe.ibs.security.utils;

import java.math.BigInteger;

/**
 * <B>功能说明： </B> 金额转换中文大写工具类。
 * <p>
 */
public class ChineseMoneyUtils {

    private static class Amount {
        /** 金额的整数部分 */
        public String intPart;
        /** 金额的小数部分 */
        public String decPart;
    }

    /** 数字的汉语读法 */
    private static final String[] digits = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};

    /** 数字位的汉语读法 */
    private static final String[] radices = {"", "拾", "佰", "仟"};

    /** 整数部分的汉语读法 */
    private static final String[] bigRadices = {"圆", "万", "亿", "万亿", "亿亿"};

    /** 小数部分的汉语读法 */
    private static final String[] decimals = {"角", "分"};

    /** 零的汉语读法 */
    private static final String CN_ZERO = "零";
    private static final String CN_DOLLAR = "圆";
    private static final String CN_INTEGER = "整";

    /**
     * 金额转人民币大写
     * 
     * @param amountStr 待转换金额
     * @return 中文大写形式
     */
    public static String toChineseAmount(String amountStr) {

        // 判断是否存在小数点，分别获取整数部分和小数部分
        Amount amount = normalAmount(amountStr);

        StringBuffer buf = new StringBuffer();
        // True once a 零 has been written for the current run of zeros, so a run that spans several
        // groups writes only one. It also carries into the fraction step.
        boolean startZeroGroup = false;

        // 转换整数部分（整数部分最长20位，仅需判断是否为零）
        int intValue = new BigInteger(amount.intPart).signum();
        // Only two fractional digits remain after normalAmount, so dec is at most 99. A non-digit
        // fraction makes Integer.valueOf throw NumberFormatException.
        int dec = Integer.valueOf(amount.decPart);
        if (intValue == 0 && dec == 0) {
            return buf.append(CN_ZERO).append(CN_DOLLAR).toString();
        }

        if (intValue != 0) {
            // 将整数部分分成4的整数倍的组
            int groupLen = amount.intPart.length() / 4;
            // 首段数位为不为4的数位段
            int tail = amount.intPart.length() % 4;
            // Example: "123456789" has tail 1 and groupLen 2, which gives the groups "1", "2345"
            // and "6789". They take 亿, 万 and 圆 from bigRadices by their distance from the last
            // group.
            String[] group = new String[groupLen + (tail == 0 ? 0 : 1)];

            int i = 0;
            // 将首段非4数位的数字放入第0组
            if (tail != 0) {
                group[i] = amount.intPart.substring(0, tail);
                i++;
            }

            // 将剩余的整数分成4的整数倍的组
            for (int j = 0; j < groupLen; j++) {
                group[j + i] = amount.intPart.substring(tail + j * 4, tail + (j + 1) * 4);
            }

            // 分别处理每一组数
            for (int j = 0; j < group.length; j++) {

                // Marks a zero in this group that has not yet been written. It starts from
                // startZeroGroup, so a zero already written is not repeated.
                boolean startZero = startZeroGroup;
                for (int m = 0; m < group[j].length(); m++) {

                    char c = group[j].charAt(m);
                    if (c < '0' || c > '9') {
                        throw new IllegalArgumentException("amount must be digits.");
                    }

                    // 转换基本数字
                    if (c != '0') {
                        if (startZero && !startZeroGroup) { // 前面出现过零且尚未补零则先插入零
                            buf.append(CN_ZERO);
                        }

                        buf.append(digits[c - 48]);
                        buf.append(radices[group[j].length() - m - 1]);

                        startZeroGroup = false;
                        startZero = false;
                    } else if (m == 0) { // 该组首位为零
                        if (!startZeroGroup) {
                            buf.append(CN_ZERO);
                            startZeroGroup = true;
                            startZero = true;
                        }
                    } else { // 该组非首位为零
                        startZero = true;
                    }
                }

                // 转换万、亿等整数单位,若为当组全零数字则不需要转换单位(末组的'圆'除外)
                if (!startZeroGroup) {
                    // A last group that ends in zero, as in "100", sets the flag so that cents get
                    // a leading 零; for example, "100.05" becomes 壹佰圆零伍分.
                    if (j == group.length - 1 && startZero) {
                        startZeroGroup = true;
                    }

                    String unit = bigRadices[group.length - j - 1];
                    buf.append(unit);

                    // 如果该组数字末尾为零，则须补'零'
                    if (!startZeroGroup && startZero) {
                        buf.append(CN_ZERO);
                        startZeroGroup = true;
                    }
                } else if (j == group.length - 1) {
                    // 末组全零时去掉末尾多余的'零'，仍须补'圆'
                    buf.setLength(buf.length() - CN_ZERO.length());
                    // Example: "10000" splits into "1" and "0000". The last group writes only 零,
                    // which the line above removes, so the result is 壹万圆.
                    buf.append(CN_DOLLAR);
                }
            }
        }

        // 转换小数部分
        if (dec == 0) { // 如果无小数则添加'整'
            buf.append(CN_INTEGER);
        } else {

            // 如果前面为零组则显式添加'零'
            if (startZeroGroup) {
                buf.append(CN_ZERO);
            }

            // A zero 角 followed by a nonzero 分 adds 零 only when the integer part is nonzero and no
            // zero has been written yet. So "0.05" gives just 伍分.
            for (int n = 0; n < decimals.length && n < amount.decPart.length(); n++) {

                char c = amount.decPart.charAt(n);
                if (c != '0') {
                    buf.append(digits[c - 48]);
                    buf.append(decimals[n]);
                } else if (n == 0 && amount.decPart.charAt(1) != '0') { // 如果角位为0且分位不为0则需添加零
                    if (intValue != 0 && !startZeroGroup) {
                        buf.append(CN_ZERO);
                    }
                }
            }
        }

        return buf.toString();
    }

    /**
     * 将金额字串根据小数点拆成为一个有效的整数部分和小数部分
     * 
     * @param amountStr 待处理金额字串
     * @return 整数和小数部分
     */
    private static Amount normalAmount(String amountStr) {

        // Example: ".5" gives intPart "0" and decPart "5", and "12" with no dot gives decPart
        // "00". Digits after the second fractional place are cut, not rounded.
        int index = amountStr.indexOf(".");
        Amount amount = new Amount();
        amount.intPart = amountStr;

        // 分离整数部分和小数部分
        if (index >= 0) {
            amount.intPart = amountStr.substring(0, index);
            amount.decPart = amountStr.substring(index + 1);
        }

        // 最多支持到20位数
        if (amount.intPart.length() > 20) {
            throw new IllegalArgumentException("amount's integer part can't exceed 20 digits.");
        }

        // 整数部分为空则补0
        if (amount.intPart.length() == 0) {
            amount.intPart = "0";
        }

        // 无小数部分则为0
        if (amount.decPart == null || amount.decPart.length() == 0) {
            amount.decPart = "00";
        }

        // 保留两位有效小数
        if (amount.decPart.length() > 2) {
            amount.decPart = amount.decPart.substring(0, 2);
        }

        return amount;
    }
}
