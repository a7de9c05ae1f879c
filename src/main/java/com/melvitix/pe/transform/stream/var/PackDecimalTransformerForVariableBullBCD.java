/*
 * Converts a decimal amount to packed BCD bytes and back for VariableBullBCD, passing the digit
 * count through the context key "$bcddatalength". format rounds a number to the configured decimal
 * places and normalises it through Util.amount. It then records the digit count in the context and
 * packs the digits. parse reads and removes the same key to drop padding digits from the unpacked
 * text. VariableBullBCD takes the key after format and puts it back in parseStream before parse
 * runs, so the calls must stay in that order.
 */
package com.melvitix.pe.transform.stream.var;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Util;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 供VariableBullBCD使用的压缩BCD金额处理，通过context传递数字位数作为长度。
 * 
 * @see VariableBullBCD
 * 
 */
public class PackDecimalTransformerForVariableBullBCD extends Field {

    /**
     * Number of decimal places: format rounds to it and passes it to Util.amount, and parse passes
     * it to the helpers that turn unpacked digits back into a decimal.
     */
    private int decimal;

    /**
     * Signed values carry a trailing sign nibble. Both forms pass their digit count through the
     * context.
     */
    private boolean signed = true;

    @Override
    public Object format(Object data, Map context) throws TransformException {
        try {
            data = super.format(data, context);

            if (data == null)
                return null;

            // Non-BigDecimal numbers are read from their decimal text, then rounded half up to the
            // decimal places. For example, decimal 2 turns 12.345 into "12.35".
            if (data instanceof Number) {
                if (!(data instanceof BigDecimal)) {
                    data = new BigDecimal(data.toString());
                }
                BigDecimal bd = ((BigDecimal) data).setScale(getDecimal(), BigDecimal.ROUND_HALF_UP);
                data = bd.toString();
            }

            // By this point a Number has already become a String, so only other types are rejected
            // here.
            if (!(data instanceof String))
                throw new TransformException(getClass().getName() + ".format unsupported type: " + getName() + "Class: "
                        + data.getClass().getName());

            String value = Util.amount((String) data, getLength(), getDecimal());
            if (value == null)
                throw new TransformException(getClass().getName() + ".format invalid amount: " + getName() + "data: "
                        + data);

            // The count is value.length(), taken before any sign nibble is added, so a signed
            // 5-digit value still records 5.
            context.put("$bcddatalength", value.length()); // 将数字位数放入context中作为长度字段的值
            if (isSigned()) {
                return Util.packDecimal(value + "F");
            } else {
                return Util.packDecimal(value);
            }
        } catch (Exception e) {
            throw new TransformException(getClass().getName() + ".format error: " + getName(), e);
        }
    }

    @Override
    public Object parse(Object data, Map context) throws TransformException {
        try {
            byte[] bytes = (byte[]) data;
            if (isSigned()) {
                // The sign nibble ends the digits, so the count is not needed; it is removed all
                // the same, so that it stays out of the parsed data.
                context.remove("$bcddatalength");
                return Util.formatPackDecimal(bytes, getDecimal());
            } else {
                Integer bcddatalength = (Integer)context.get("$bcddatalength"); // 从context中取出长度字段中的数字位数
                context.remove("$bcddatalength");
                // With no count in the context, all unpacked digits are kept.
                if (bcddatalength == null) {
                    String tmpStr = Util.unPackDecimal(bytes);
                    return Util.formatDecimal(tmpStr, getDecimal());
                } else {
                    String tmpStr = Util.unPackDecimal(bytes);
                    // An odd digit count packs with a leading pad nibble, so 3 digits in 2 bytes
                    // unpack as "0123" and gap 1 leaves "123"; an equal or larger count leaves the
                    // text as it is.
                    if (bcddatalength < tmpStr.length()) {
                        int gap = tmpStr.length() - bcddatalength;
                        tmpStr = tmpStr.substring(gap);
                    }
                    return Util.formatDecimal(tmpStr, getDecimal());
                }
            }
        } catch (Exception e) {
            throw new TransformException(getClass().getName() + ".parse error: " + getName(), e);
        }
    }

    public int getDecimal() {
        return decimal;
    }

    public void setDecimal(int decimal) {
        this.decimal = decimal;
    }

    /**
     * Byte size from the configured digit length: signed adds the sign nibble, so 4 digits give 3
     * bytes; unsigned rounds up, so 5 digits give 3 and 4 give 2.
     */
    @Override
    public int getRealLength() {
        if (isSigned()) {
            return (getLength() / 2) + 1;
        } else {
            return (getLength() + 1) / 2;
        }
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }
}
