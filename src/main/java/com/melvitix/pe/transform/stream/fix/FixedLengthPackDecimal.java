/*
 * A fixed-length field whose value is a packed decimal. The constructor registers its own
 * PackDecimalTransformer through setField, and the decimal-places and signed accessors forward
 * straight to it. toString renders the settings as a fixPackDecimal element, and getAttributes
 * names the attributes that element can carry.
 */
package com.melvitix.pe.transform.stream.fix;

import com.melvitix.pe.transform.stream.field.PackDecimalTransformer;

/**
 * 包含有小数点的数具。
 */
public class FixedLengthPackDecimal extends FixedLengthObject {
    
    /**
     * Created per instance, so each field keeps its own decimal and sign settings, and every
     * getter and setter below reads or writes this object.
     */
    private PackDecimalTransformer packDecimalTransformer = new PackDecimalTransformer();

    /**
     * 构造函数。
     */
    public FixedLengthPackDecimal() {
        setField(packDecimalTransformer);
    }

    /**
     * 返回小数位数。
     * @return 小数位数。
     */
    public int getDecimal() {
        return packDecimalTransformer.getDecimal();
    }

    /**
     * 设置小数点。
     * @param decimal 小数点。
     */
    public void setDecimal(int decimal) {
        packDecimalTransformer.setDecimal(decimal);
    }

    /**
     * 返回是否是有符号数。
     * @return true表示为有符号数。
     */
    public boolean isSigned() {
        return packDecimalTransformer.isSigned();
    }

    /**
     * 设置是否是有符号数。
     * @param signed true表示为有符号数。
     */
    public void setSigned(boolean signed) {
        packDecimalTransformer.setSigned(signed);
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("<fixPackDecimal");
        if (getName() != null) {
            buf.append(" name=\"").append(getName()).append("\"");
        }
        // A length of 0 is treated as unset and left out of the element.
        if (getLength() != 0) {
            buf.append(" length=\"").append(getLength()).append("\"");
        }
        // Decimal is written only when it differs from 2, while signed is always written, whether
        // true or false.
        if (getDecimal() != 2) {
            buf.append(" decimal=\"").append(getDecimal()).append("\"");
        }
        buf.append(" signed=\"").append(isSigned()).append("\"");
        // The default value is skipped when it is null and also when it is empty.
        if (getDefaultValue() != null && getDefaultValue().length() != 0) {
            buf.append(" defaultValue=\"").append(getDefaultValue()).append("\"");
        }
        buf.append("/>").toString();
        return buf.toString();
    }
    
    public String[] getAttributes() {
        return new String[] {"name", "length", "decimal", "signed", "defaultValue"};
    }
    
}
