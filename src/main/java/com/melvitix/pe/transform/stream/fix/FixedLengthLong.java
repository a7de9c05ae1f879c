/*
 * A fixed-length long field: a LongTransformer set in the constructor converts the value, the
 * fixed-length parent sizes the bytes, and the add, minus and binary settings pass through to it.
 */
package com.melvitix.pe.transform.stream.fix;

import com.melvitix.pe.transform.stream.field.LongTransformer;

public class FixedLengthLong extends FixedLengthObject {

    private LongTransformer longTransformer;

    public FixedLengthLong() {
        longTransformer = new LongTransformer();
        setField(longTransformer);
    }

    public int getAdd() {
        return longTransformer.getAdd();
    }

    public int getMinus() {
        return longTransformer.getMinus();
    }


    public void setAdd(int add) {
        longTransformer.setAdd(add);
    }

    public void setMinus(int minus) {
        longTransformer.setMinus(minus);
    }

    public void setBinary(boolean binary) {
        longTransformer.setBinary(binary);
    }
}
