/*
 * Variable-length year-month-day field that delegates conversion to a DateTransformer installed as
 * the inner field; the pattern accessors read and write that transformer's pattern.
 */
package com.melvitix.pe.transform.stream.var;

import com.melvitix.pe.transform.stream.field.DateTransformer;

/**
 * 变长字段报文单元。
 * 
 * 该报文单元主要对应于变长的年月日日期，带时间的字段需要采用TimestampTransformer。
 * 
 * @see VariableObject
 */
public class VariableDate extends VariableObject {

    private DateTransformer date = new DateTransformer();

    public VariableDate() {
        setField(date);
    }

    public String getPattern() {
        return date.getPattern();
    }

    public void setPattern(String pattern) {
        date.setPattern(pattern);
    }

}
