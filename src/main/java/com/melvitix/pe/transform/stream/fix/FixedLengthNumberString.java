/*
 * A fixed-length text field for digit strings: a StringTransformer converts the value, and the
 * constructor switches the fixed-length parent to right alignment with "0" filling. A short value
 * therefore gets leading zero characters, so "42" in length 6 becomes "000042". The trim, NUL-cut,
 * pattern and mapping settings are passed to the transformer.
 */
package com.melvitix.pe.transform.stream.fix;

import com.melvitix.pe.transform.stream.field.StringTransformer;

public class FixedLengthNumberString extends FixedLengthObject {

    private StringTransformer stringTransformer;

    public FixedLengthNumberString() {
        stringTransformer = new StringTransformer();
        setField(stringTransformer);
        // These are defaults only; a later setLeftJustified or setFilling call replaces them. The
        // one-character filling "0" becomes the encoded digit zero, not a NUL byte.
        setLeftJustified(false);
        setFilling("0");
    }

    public boolean isTrim() {
        return stringTransformer.isTrim();
    }

    public void setTrim(boolean trim) {
        this.stringTransformer.setTrim(trim);
    }

    public boolean isZeroDelimit() {
        return stringTransformer.isZeroDelimit();
    }

    public void setZeroDelimit(boolean zeroDelimit) {
        this.stringTransformer.setZeroDelimit(zeroDelimit);
    }


    public boolean isU3000Trim() {
        return stringTransformer.isU3000Trim();
    }

    public void setU3000Trim(boolean u3000Trim) {
        stringTransformer.setU3000Trim(u3000Trim);
    }

    public void setFormatPattern(String formatPattern) {
        stringTransformer.setFormatPattern(formatPattern);
    }

    public String getFormatPattern() {
        return stringTransformer.getFormatPattern();
    }

    public void setMapping(String mappingString) {
        stringTransformer.setMapping(mappingString);
    }


    public String toString() {
        // Mirrors the constructor defaults: leftJustified is written only when true and filling
        // only when it is not "0", so the default setup emits neither.
        StringBuffer sb = new StringBuffer("<fixNumberString");
        if (getName() != null)
            sb.append(" name=\"").append(getName()).append("\"");
        if (getLength() != 0)
            sb.append(" length=\"").append(getLength()).append("\"");
        if (getDefaultValue() != null)
            sb.append(" defaultValue=\"").append(getDefaultValue()).append("\"");
        if (isZeroDelimit())
            sb.append(" zeroDelimit=\"").append(isZeroDelimit()).append("\"");
        if(isLeftJustified())
            sb.append(" leftJustified=\"").append(isLeftJustified()).append("\"");
        if(getFilling() != null && !getFilling().equals("0"))
            sb.append(" filling=\"").append(getFilling()).append("\"");

            if (getFormatPattern() != null)
            sb.append(" formatPattern=\"").append(getFormatPattern()).append("\"");
        sb.append("/>");
        return sb.toString();
    }

    public String[] getAttributes() {
        return new String[]{"name", "length", "defaultValue", "zeroDelimit","leftJustified","filling","formatPattern"};
    }
}
