/*
 * A fixed-length date field: a DateTransformer installed in the constructor converts the value,
 * the fixed-length parent sizes its bytes, and the pattern is read and set on that transformer.
 */
package com.melvitix.pe.transform.stream.fix;

import com.melvitix.pe.transform.stream.field.DateTransformer;

public class FixedLengthDate extends FixedLengthObject {

    private DateTransformer dateTransformer;

    public FixedLengthDate() {
        dateTransformer = new DateTransformer();
        setField(dateTransformer);
    }

    public String getPattern() {
        return dateTransformer.getPattern();
    }

    public void setPattern(String pattern) {
        dateTransformer.setPattern(pattern);
    }

    public String toString() {
        // Only name and pattern are written; length and defaultValue do not appear even when they
        // are set.
        StringBuffer sb = new StringBuffer("<fixDate");
        if (getName() != null)
            sb.append(" name=\"").append(getName()).append("\"");
        if (getPattern() != null)
            sb.append(" pattern=\"").append(getPattern()).append("\"");
        sb.append("/>");
        return sb.toString();
    }

    public String[] getAttributes() {
        return new String[]{"name", "pattern"};
    }

}
