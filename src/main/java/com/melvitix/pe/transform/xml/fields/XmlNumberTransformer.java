/*
 * Maps a whole number between a value map and a dom4j child element, shifting it by two configured
 * offsets. format adds add and subtracts minus before writing, and parse reverses both. For
 * example, with add 1 a value of 5 is written as "6", and reading "6" restores 5.
 */
package com.melvitix.pe.transform.xml.fields;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.xml.XmlField;

import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XmlNumberTransformer extends XmlField {
    /**
     * Offset added on format and subtracted on parse.
     */
    private int add;
    /**
     * Offset subtracted on format and added on parse.
     */
    private int minus;

    public XmlNumberTransformer() {
    }

    public Object format(Object out, Map map)
            throws TransformException {

        try {
            Element ele = (Element) out;
            String alias = getAlias();
            if (alias == null || alias.trim().equals("")) alias = getName();

            Object num = null;
            num = map.get(alias);
            Element ane = DocumentHelper.createElement(getName());
            num = super.format(num, map);
            if (num == null) return null;

            long l = 0;
            // Text must be a plain integer, so "12.5" throws NumberFormatException, while a Number
            // is truncated by longValue, so 12.9 becomes 12.
            if (num instanceof String)
                l = Long.valueOf((String) num).longValue();
            else if (num instanceof Number)
                l = ((Number) num).longValue();
            else
                throw new TransformException(getClass().getName() + ".format unsupported type: " + getName() + "Class: " + num.getClass().getName());

            // long arithmetic wraps silently if the offsets push the value past Long.MAX_VALUE or
            // Long.MIN_VALUE.
            l += getAdd();
            l -= getMinus();
            ane.addText(Long.toString(l));
            ele.add(ane);
        } catch (Exception ex) {
            throw new TransformException(getClass().getName() + ".format error: " + getName(), ex);
        }
        return null;
    }

    public Object parse(Object in, Map map)
            throws TransformException {
        try {
            Element eteIn = (Element) in;
            String alias = getAlias();
            if (alias == null || alias.trim().equals("")) alias = getName();

            Object data = null;
            String value;
            if (in != null) {
                Element e = eteIn.element(getName());
                if (e != null) {
                    if(isTrim()){
                        data = e.getTextTrim();
                    } else{
                        data = e.getTextTrim();
                    }
                }
                data = super.parse(data, map);
                value = (String) data;
                // Missing or blank text counts as 0, so with add 1 the stored value is -1.
                if (value == null || value.trim().equals("")) value = "0";
                long l = Long.valueOf(value.trim()).longValue();
                l -= getAdd();
                l += getMinus();
                // The map always receives a Long for this key once an input element is given.
                map.put(alias, new Long(l));
            }
        } catch (Exception ex) {
            throw new TransformException(getClass().getName() + ".parse error: " + getName(), ex);
        }
        return null;
    }

    public int getAdd() {
        return add;
    }

    public int getMinus() {
        return minus;
    }

    public void setAdd(int add) {
        this.add = add;
    }

    public void setMinus(int minus) {
        this.minus = minus;
    }
}
