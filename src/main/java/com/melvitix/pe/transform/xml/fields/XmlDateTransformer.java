/*
 * Maps a java.util.Date between a value map and a dom4j child element, using a configured pattern.
 * format converts a Date with Util.dateToString, passes a String through unchanged, and writes
 * nothing for null. parse turns the child's trimmed text into a Date with Util.stringToDate. It
 * stores that Date under the alias, or under the name when the alias is blank.
 */
package com.melvitix.pe.transform.xml.fields;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Util;
import com.melvitix.pe.transform.xml.XmlField;

import java.util.Date;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XmlDateTransformer extends XmlField {
    /**
     * Date pattern shared by format, parse and getRealLength.
     */
    private String pattern;

    public XmlDateTransformer() {
    }

    public Object format(Object out, Map map)
            throws TransformException {

        try {
            Element ele = (Element) out;
            String alias = getAlias();
            if (alias == null || alias.trim().equals("")) alias = getName();

            Object o = super.format(map.get(alias), map);
            String s;
            if (o == null) return null;

            Element ye = DocumentHelper.createElement(getName());

            // Any type other than Date or String is rejected with a TransformException naming its
            // class.
            if (o instanceof Date) {
                s = Util.dateToString((Date) o, getPattern());
            } else if (o instanceof String)
                s = (String) o;
            else
                throw new TransformException(getClass().getName() + ".format unsupported type: " + getName() + "Class: " + o.getClass().getName());

            ye.addText(s);
            ele.add(ye);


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

                // The cast requires XmlField.parse to return a String or null.
                Date d = Util.stringToDate((String) data, getPattern());
                // Copying through getTime always yields a plain java.util.Date instance, whatever
                // Date subclass stringToDate returns.
                data=(d == null)?null:new Date(d.getTime()); 
                // When no date results, the alias key is left untouched, unlike the amount and
                // number fields, which always store a value.
                if (data != null)
                    map.put(alias, data);
            }
        } catch (Exception ex) {
            throw new TransformException(getClass().getName() + ".parse error: " + getName(), ex);
        }
        return null;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * The reported length is the pattern's length, for example 8 for "yyyyMMdd"; a null pattern
     * throws NullPointerException.
     */
    public int getRealLength() {
        return getPattern().length();
    }
}
