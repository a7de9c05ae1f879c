/*
 * Variable-length string field that delegates conversion to one StringTransformer and passes its
 * xml, trim, quotTrim, u3000Trim, pattern and mapping settings through to it. toString renders the
 * configuration as a varString element, and getAttributes names the attributes that element can
 * carry.
 */
package com.melvitix.pe.transform.stream.var;

import com.melvitix.pe.transform.stream.field.StringTransformer;
import com.melvitix.pe.util.config.ElementFactory;

/**
 * 变长字段报文单元。
 * 
 * 该报文单元主要对应于变长的字符串
 * 
 * @see VariableObject
 */
public class VariableString extends VariableObject {

    private StringTransformer string = new StringTransformer();

    public VariableString() {
        setField(string);
    }

    public void setXml(boolean xml) {
        string.setXml(xml);
    }

    public boolean isXml() {
        return string.isXml();
    }

    public boolean isTrim() {
        return string.isTrim();
    }

    public void setTrim(boolean trim) {
        string.setTrim(trim);
    }

    public boolean isQuotTrim() {
        return string.isQuotTrim();
    }

    public void setQuotTrim(boolean quotTrim) {
        string.setQuotTrim(quotTrim);
    }

    public boolean isU3000Trim() {
        return string.isU3000Trim();
    }

    public void setU3000Trim(boolean u3000Trim) {
        string.setU3000Trim(u3000Trim);
    }

    public void setFormatPattern(String pattern) {
        string.setFormatPattern(pattern);
    }

    public String getFormatPattern() {
        return string.getFormatPattern();
    }

    public void setMapping(String mapping) {
        string.setMapping(mapping);
    }

    @Override
    public String toString() {
        // Each attribute is written only when set, so a field named id with trim off and nothing
        // else set renders as <varString name="id" trim="false"/>.
        StringBuilder sb = new StringBuilder("<varString");

        if (getName() != null) {
            sb.append(" name=\"").append(getName()).append("\"");
        }

        if (getType() != null) {
            sb.append(" type=\"").append(getType()).append("\"");
        }

        if (getDefaultValue() != null) {
            sb.append(" defaultValue=\"").append(getDefaultValue()).append("\"");
        }

        // Trim is written only when it is false, so a true trim never appears in the output.
        if (!isTrim()) {
            sb.append(" trim=\"").append(isTrim()).append("\"");
        }

        if (string.getFormatPattern() != null) {
            sb.append(" formatPattern=\"").append(string.getFormatPattern()).append("\"");
        }

        if (string.getMapping() != null) {
            sb.append(" mapping=\"").append(string.getMapping()).append("\"");
        }

        sb.append("/>");

        return sb.toString();
    }

    @Override
    public String[] getAttributes() {
        // These are the six names toString can write; xml, quotTrim and u3000Trim can be set but
        // are not listed.
        return new String[] { "name", "type", "defaultValue", "trim", "formatPattern", "mapping" };
    }

    @Override
    public void setElementFactory(ElementFactory ef) {
        super.setElementFactory(ef);
        // Passes the inherited elementFactory field, as it stands after the superclass setter
        // runs, on to the inner StringTransformer.
        string.setElementFactory(elementFactory);
    }

}
