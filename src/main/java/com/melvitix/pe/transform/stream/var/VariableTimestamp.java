/*
 * Variable-length date-with-time field that delegates conversion to a TimestampTransformer
 * installed as the inner field; the pattern accessors read and write that transformer's pattern.
 */
package com.melvitix.pe.transform.stream.var;

import com.melvitix.pe.transform.stream.field.TimestampTransformer;

/**
 * 变长字段报文单元。
 * 
 * 该报文单元主要对应于变长的带时间的日期字段。
 * 
 * @see VariableObject
 */
public class VariableTimestamp extends VariableObject {

    private TimestampTransformer date = new TimestampTransformer();

    public VariableTimestamp() {
        setField(date);
    }

    public String getPattern() {
        return date.getPattern();
    }

    public void setPattern(String pattern) {
        date.setPattern(pattern);
    }

}
