/*
 * Delegates conversion to a NumberTransformer created in the constructor and passes the add, minus
 * and binary settings through to it. Padding, cutting and stream reads come from the fixed-length
 * parent.
 */
package com.melvitix.pe.transform.stream.fix;

import com.melvitix.pe.transform.stream.field.NumberTransformer;

/**
 * 定长数值类型(包含加减法)
 */
public class FixedLengthNumber extends FixedLengthObject {

    private NumberTransformer numberTransformer;

    public FixedLengthNumber() {
        numberTransformer = new NumberTransformer();
        setField(numberTransformer);
    }

    public int getAdd() {
        return numberTransformer.getAdd();
    }

    public int getMinus() {
        return numberTransformer.getMinus();
    }


    public void setAdd(int add) {
        numberTransformer.setAdd(add);
    }

    public void setMinus(int minus) {
        numberTransformer.setMinus(minus);
    }

    public void setBinary(boolean binary) {
        numberTransformer.setBinary(binary);
    }

    public String toString() {
        // Writes name, a non-zero length and defaultValue only; add, minus and binary never
        // appear.
        StringBuffer sb = new StringBuffer("<fixNumber");
        if (getName() != null)
            sb.append(" name=\"").append(getName()).append("\"");
        if (getLength() != 0)
            sb.append(" length=\"").append(getLength()).append("\"");
        if (getDefaultValue() != null)
            sb.append(" defaultValue=\"").append(getDefaultValue()).append("\"");
        sb.append("/>");
        return sb.toString();
    }

    public String[] getAttributes() {
        // These are the three attribute names toString can emit.
        return new String[]{"name", "length", "defaultValue"};
    }
}
