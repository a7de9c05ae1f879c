/*
 * A fixed-length field whose value conversion is done by a FilterStringTransformer built in the
 * constructor. The fixed-length parent pads or cuts the bytes that transformer returns. The
 * configuration setters pass their values straight to the transformer, and toString renders the
 * settings as a fixString element.
 */
package com.melvitix.pe.transform.stream.fix;

public class FixFilterString extends FixedLengthObject {

    private FilterStringTransformer transformer;

    public FixFilterString() {
        // The field must be set here, because FixedLengthObject's format, parse and its length,
        // encoding and name setters all use it.
        transformer = new FilterStringTransformer();
        setField(transformer);
    }

    public boolean isTrim() {
        return transformer.isTrim();
    }

    public void setTrim(boolean trim) {
        this.transformer.setTrim(trim);
    }

    public boolean isZeroDelimit() {
        return transformer.isZeroDelimit();
    }

    public void setZeroDelimit(boolean zeroDelimit) {
        this.transformer.setZeroDelimit(zeroDelimit);
    }


    public boolean isU3000Trim() {
        return transformer.isU3000Trim();
    }

    public void setU3000Trim(boolean u3000Trim) {
        transformer.setU3000Trim(u3000Trim);
    }


    public void setFormatPattern(String formatPattern) {
        transformer.setFormatPattern(formatPattern);
    }


    public void setMapping(String mappingString) {
        transformer.setMapping(mappingString);
    }

    public void setPrefix(String prefix) {
        transformer.setPrefix(prefix);
    }


    /**
     * Writes only name when set, length when non-zero, defaultValue when set and zeroDelimit when
     * true; trim, mapping, formatPattern and prefix never appear.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("<fixString");
        if (getName() != null)
            sb.append(" name=\"").append(getName()).append("\"");
        if (getLength() != 0)
            sb.append(" length=\"").append(getLength()).append("\"");
        if (getDefaultValue() != null)
            sb.append(" defaultValue=\"").append(getDefaultValue()).append("\"");
        if (isZeroDelimit())
            sb.append(" zeroDelimit=\"").append(isZeroDelimit()).append("\"");
        sb.append("/>");
        return sb.toString();
    }

    public String[] getAttributes() {
        // These are the four attribute names toString can emit.
        return new String[]{"name", "length", "defaultValue", "zeroDelimit"};
    }

}
