/*
 * A fixed-length integer field: an IntegerTransformer set in the constructor does the conversion,
 * the fixed-length parent sizes the bytes, and the add, minus and binary settings go straight to
 * that transformer.
 */
package com.melvitix.pe.transform.stream.fix;

import com.melvitix.pe.transform.stream.field.IntegerTransformer;

public class FixedLengthInteger extends FixedLengthObject {

    private IntegerTransformer integerTransformer;

    public FixedLengthInteger() {
        integerTransformer = new IntegerTransformer();
        setField(integerTransformer);
    }

    public int getAdd() {
        return integerTransformer.getAdd();
    }

    public int getMinus() {
        return integerTransformer.getMinus();
    }


    public void setAdd(int addition) {
        integerTransformer.setAdd(addition);
    }

    public void setMinus(int minus) {
        integerTransformer.setMinus(minus);
    }

    public void setBinary(boolean binary) {
        integerTransformer.setBinary(binary);
    }
}
