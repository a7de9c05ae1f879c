/*
 * Variable-length numeric field that delegates conversion to a NumberTransformer installed as the
 * inner field. The add, minus and binary settings are stored on that transformer, not here, so the
 * getters report its current values.
 */
package com.melvitix.pe.transform.stream.var;

import com.melvitix.pe.transform.stream.field.NumberTransformer;

/**
 * 变长字段报文单元。
 * 
 * 该报文单元主要对应于变长的字段，主要用于处理诸如：数量、数字类型等。
 * 
 * @see VariableObject
 */
public class VariableNumber extends VariableObject {

    private NumberTransformer number = new NumberTransformer();

    public VariableNumber() {
        setField(number);
    }

    public int getAdd() {
        return number.getAdd();
    }

    public int getMinus() {
        return number.getMinus();
    }

    public void setAdd(int add) {
        number.setAdd(add);
    }

    public void setMinus(int minus) {
        number.setMinus(minus);
    }

    public void setBinary(boolean binary) {
        number.setBinary(binary);
    }

}
