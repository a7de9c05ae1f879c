/*
 * Checks a textual amount and pads its fraction with a decimal point and zeros up to a given
 * number of places. Returns null for text it rejects; it is a static helper that cannot be
 * instantiated.
 */
package com.melvitix.pe.transform.xml.amount;

import com.melvitix.pe.transform.stream.Util;

public class AmountNormalizer {
    private AmountNormalizer() {
    }

    public static String normalize(String amount, int decimal) {

        amount = amount.trim();

        if (!Util.dataCheck(amount, "9,."))
            return null;
        amount = Util.scale(amount, ",", 0);
        int pos = amount.indexOf('.');
        if (pos != -1) {
            // A second '.' anywhere after the first makes the amount invalid.
            if (pos + 1 < amount.length() && amount.indexOf('.', pos + 1) != -1)
                return null;
        } else
            pos = amount.length();
        StringBuffer sb = new StringBuffer(amount);
        int len = amount.length() - pos;
        // len counts the point plus the fraction digits. For example, with decimal 2, "12.5" has
        // len 2 and gains one '0', "12" gains ".00", and "12.345" (len 4 > 3) is rejected.
        if (len > decimal + 1)
            return null;
        // pad with the decimal point and zeros up to the requested scale
        for (int i = len; i <= decimal && decimal != 0; i++)
            if (i == 0)
                sb.append('.');
            else
                sb.append('0');

        // A bare fraction such as ".5" gets a leading zero.
        if (sb.charAt(0) == '.')
            sb.insert(0, '0');
        return Util.scale(sb.toString(), ".", 0);
    }
}
