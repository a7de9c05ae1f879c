/*
 * A fixed-length time field that registers its own TimeTransformer through setField and forwards
 * the pattern to it. toString renders a fixTime element with name and pattern, each only when
 * non-null, and getAttributes lists those two names.
 */
package com.melvitix.pe.transform.stream.fix;

import com.melvitix.pe.transform.stream.field.TimeTransformer;

/**
 * 定长的时间。
 */
public class FixedLengthTime extends FixedLengthObject {
    
    private TimeTransformer timeTransformer = new TimeTransformer();

    /**
     * 构造函数。
     */
    public FixedLengthTime() {
        setField(timeTransformer);
    }
    
    public String getPattern() {
        return timeTransformer.getPattern();
    }
    
    public void setPattern(String timePattern) {
        timeTransformer.setPattern(timePattern);
    }
    
    public String toString() {
        // Unlike the other fixed-length fields, length and default value are not written into this
        // element.
        StringBuffer buf = new StringBuffer("<fixTime");
        if (getName() != null) {
            buf.append(" name=\"").append(getName()).append("\"");
        }
        if (getPattern() != null) {
            buf.append(" pattern=\"").append(getPattern()).append("\"");
        }
        buf.append("/>");
        return buf.toString();
    }
    
    public String[] getAttributes() {
        return new String[] {"name", "pattern"};
    }
    
}
