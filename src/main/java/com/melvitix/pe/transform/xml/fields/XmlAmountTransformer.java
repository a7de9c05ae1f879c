/*
 * Maps a decimal amount between a value map and a dom4j child element. format reads the value
 * stored under the alias, or under the element name when the alias is blank. It passes the value
 * through XmlField.format, rounds numbers to the configured scale, checks the text with
 * AmountNormalizer and appends an element to the given parent. parse reads the child's trimmed
 * text, passes it through XmlField.parse, reads a missing or blank value as "0" and stores the
 * Util.formatDecimal result under the alias. Both methods return null; their effect is on the
 * element or the map.
 */
package com.melvitix.pe.transform.xml.fields;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Util;
import com.melvitix.pe.transform.xml.XmlField;
import com.melvitix.pe.transform.xml.amount.AmountNormalizer;

import java.math.BigDecimal;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XmlAmountTransformer extends XmlField {
    /**
     * Number of fraction digits used both when rounding and when padding.
     */
    private int decimal;

    public XmlAmountTransformer() {
    }

    public Object format(Object out, Map map)
            throws TransformException {

        try {
            Element eteOut = (Element) out;
            String alias = getAlias();
            if (alias == null || alias.trim().equals("")) alias = getName();

            Object o = super.format(map.get(alias), map);
            String s;
            // A null value after XmlField.format adds no element at all.
            if (o == null) return null;

            Element e = DocumentHelper.createElement(getName());
            if (o instanceof Number) {
                // Building from the decimal string form keeps a Double such as 0.1 as "0.1" rather
                // than its binary expansion.
                if (!(o instanceof BigDecimal))
                    o = new BigDecimal(o.toString());
                // Mode 4 is BigDecimal.ROUND_HALF_UP, so 1.005 at scale 2 becomes 1.01.
                o = ((BigDecimal) o).setScale(getDecimal(), 4);
                o = o.toString();
            }
            if (o instanceof String) {
                s = AmountNormalizer.normalize((String) o, getDecimal());
                if (s == null) {
                    throw new TransformException(getClass().getName() + ".format invalid amount: " + getName() + " data: " + o);
                }

            } else {
                throw new TransformException(getClass().getName() + ".format unsupported type: " + getName() + " Class: " + o.getClass().getName());
            }


            e.addText(s);
            eteOut.add(e);

        } catch (Exception ex) {
            // TransformExceptions thrown above are caught here too and end up as the cause of this
            // wrapper.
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


                if (data == null)
                    data = "";
                // XmlField.parse must yield a String or null here; any other type fails the cast
                // and is wrapped below.
                String au = (String) data;
                // A missing element or blank text is stored as a zero amount rather than left
                // absent.
                if (au == null || au.trim().equals("")) au = "0";
                data = Util.formatDecimal(au, getDecimal());
                map.put(alias,  data);
            }

        } catch (Exception ex) {
            throw new TransformException(getClass().getName() + ".parse error: " + getName(), ex);
        }
        return null;
    }

    public int getDecimal() {
        return decimal;
    }

    public void setDecimal(int decimal) {
        this.decimal = decimal;
    }
}
