/*
 * Variable-length hour-minute-second field that delegates conversion to a TimeTransformer
 * installed as the inner field; the pattern accessors read and write that transformer's pattern.
 */
package com.melvitix.pe.transform.stream.var;

import com.melvitix.pe.transform.stream.field.TimeTransformer;

/**
 * 变长字段报文单元。
 * 
 * 该报文单元主要对应于变长的时分秒
 * 
 * @see VariableObject
 */
public class VariableTime extends VariableObject {

    private TimeTransformer time = new TimeTransformer();

    public VariableTime() {
        setField(time);
    }

    public String getPattern() {
        return time.getPattern();
    }

    public void setPattern(String pattern) {
        time.setPattern(pattern);
    }

}
