/*
 * Maps a java.sql.Time between a value map and a dom4j child element. format takes a Time's
 * hh:mm:ss text or a String, runs it through Util.scale with ":" and 6, and appends the result.
 * parse runs the child's trimmed text through XmlField.parse and Util.edit with "99:99:99", then
 * stores a Time, or an empty string when Util.edit yields null.
 */
package com.melvitix.pe.transform.xml.fields;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Util;
import com.melvitix.pe.transform.xml.XmlField;

import java.sql.Time;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XmlTimeTransformer extends XmlField {
    public XmlTimeTransformer() {
    }

    public Object format(Object out, Map map)
            throws TransformException {

        try {
            Element eteOut = (Element) out;
            String alias = getAlias();
            if (alias == null || alias.trim().equals("")) alias = getName();

            Object o = super.format(map.get(alias), map);
            String s;
            if (o == null) return null;

            Element e = DocumentHelper.createElement(getName());

            if (o instanceof Time) {
                // Time.toString produces hh:mm:ss, for example "09:05:00".
                s = ((Time) o).toString();
            } else if (o instanceof String)
                s = (String) o;
            else
                throw new TransformException(getClass().getName() + ".format unsupported type: " + getName() + " Class: " + o.getClass().getName());

            s = Util.scale(s, ":", 6);
            e.addText(s);
            eteOut.add(e);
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
            String s;
            if (in != null) {
                Element e = eteIn.element(getName());

                if (e != null) {
                    if(isTrim()){
                        data = e.getTextTrim();
                    } else{
                        data = e.getTextTrim();
                    }
                }

                s = (String) super.parse(data, map);
                // Time.valueOf below accepts only hh:mm:ss text and throws
                // IllegalArgumentException otherwise, which is wrapped in a TransformException.
                s = Util.edit(s, "99:99:99");
                if (s != null)
                    data = Time.valueOf(s);
                else
                    data = "";                
                map.put(alias, data);
            }


        } catch (Exception ex) {
            throw new TransformException(getClass().getName() + ".parse error: " + getName(), ex);
        }
        return null;
    }

    /**
     * Fixed at 6, the count of hour, minute and second digits.
     */
    public int getRealLength() {
        return 6;
    }
}
