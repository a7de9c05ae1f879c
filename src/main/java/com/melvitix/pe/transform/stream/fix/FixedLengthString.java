/*
 * A fixed-length text field that hands all string handling to its own StringTransformer, which the
 * constructor registers via setField. Every property accessor here only forwards to that
 * transformer: the XML flag, trimming of spaces, quotes and full-width U+3000 spaces, leading-zero
 * padding, a format pattern and a mapping. toString writes the settings as a fixString element,
 * emitting each attribute only when it differs from the value it is compared against.
 * getAttributes names the attributes that element uses.
 */
package com.melvitix.pe.transform.stream.fix;

import com.melvitix.pe.transform.stream.field.StringTransformer;

/**
 * 固定长度串。
 */
public class FixedLengthString extends FixedLengthObject {
    
    /**
     * One transformer per field, so settings made through these accessors never leak between
     * fields.
     */
    private StringTransformer stringTransformer = new StringTransformer();

    /**
     * 构造函数。
     */
    public FixedLengthString() {
        setField(stringTransformer);
    }
    
    public void setXml(boolean value) {
        stringTransformer.setXml(value);
    }
    
    public boolean isXml() {
        return stringTransformer.isXml();
    }
    
    /**
     * 返回是否去前后空格。
     * @return true表示要去前后空格。
     */
    public boolean isTrim() {
        return stringTransformer.isTrim();
    }
    
    /**
     * 设置是否去前后空格。
     * @param trim true表示要去前后空格。
     */
    public void setTrim(boolean trim) {
        stringTransformer.setTrim(trim);
    }
    
    /**
     * 返回是否去除前后的引号。
     * @return true表示去除。
     */
    public boolean isQuotTrim() {
        return stringTransformer.isQuotTrim();
    }
    
    /**
     * 设置是否去除前后的引号。
     * @param quot true表示去除。
     */
    public void setQuotTrim(boolean quot) {
        stringTransformer.setQuotTrim(quot);
    }
    
    /**
     * 返回是否使用前面的 0 填补数字串。
     * @return true表示用0填
     */
    public boolean isZeroDelimit() {
        return stringTransformer.isZeroDelimit();
    }

    /**
     * 设置是否使用前面的 0 填补数字串。
     * @param zeroDelimit true表示用0填。
     */
    public void setZeroDelimit(boolean zeroDelimit) {
        stringTransformer.setZeroDelimit(zeroDelimit);
    }
    
    /**
     * 返回是否去除前后的全角空格。
     * @return true表示去除。
     */
    public boolean isU3000Trim() {
        return stringTransformer.isU3000Trim();
    }
    
    /**
     * 设置是否去除前后的全角空格。
     * @param u3000Trim true表示去除。
     */
    public void setU3000Trim(boolean u3000Trim) {
        stringTransformer.setU3000Trim(u3000Trim);
    }
    
    public void setFormatPattern(String formatPattern) {
        stringTransformer.setFormatPattern(formatPattern);
    }
    
    public String getFormatPattern() {
        return stringTransformer.getFormatPattern();
    }

    /**
     * 设置映射。
     * @param mapping 映射。
     */
    public void setMapping(String mapping) {
        // There is no getter for the mapping, so toString never writes it.
        stringTransformer.setMapping(mapping);
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("<fixString");
        if (getName() != null) {
            buf.append(" name=\"").append(getName()).append("\"");
        }
        if (getLength() != 0) {
            buf.append(" length=\"").append(getLength()).append("\"");
        }
        // Unlike the packed decimal field, an empty default value is still written here; only null
        // is skipped.
        if (getDefaultValue() != null) {
            buf.append(" defaultValue=\"").append(getDefaultValue()).append("\"");
        }
        if (isZeroDelimit()) {
            buf.append(" zeroDelimit=\"").append(isZeroDelimit()).append("\"");
        }
        // leftJustified appears only when false, and filling only when it is non-null and not a
        // single space, so a left-justified field padded with " " prints neither.
        if (!isLeftJustified()) {
            buf.append(" leftJustified=\"").append(isLeftJustified()).append("\"");
        }
        if (getFilling() != null && !getFilling().equals(" ")) {
            buf.append(" filling=\"").append(getFilling()).append("\"");
        }
        if (getFormatPattern() != null) {
            buf.append(" formatPattern=\"").append(getFormatPattern()).append("\"");
        }
        buf.append("/>");
        return buf.toString();
    }
    
    public String[] getAttributes() {
        // Matches what toString can write; xml, trim, quotTrim, u3000Trim and mapping are in
        // neither.
        return new String[] {"name", "length", "defaultValue", "zeroDelimit", "leftJustified", "filling", "formatPattern"};
    }
    
}
