/*
 * Maps text between a value map and a dom4j child element, with its own trim flag. Unlike the
 * other field types, format always writes an element, empty when the value is null. parse stores
 * whatever XmlField.parse returns, even null.
 */
package com.melvitix.pe.transform.xml.fields;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.xml.XmlField;

import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XmlStringTransformer extends XmlField {
    /**
     * Backs the overridden isTrim, so trimming here depends only on setTrim of this class;
     * defaults to false.
     */
    private boolean trim2 = false;

    public Object format(Object out, Map map)
            throws TransformException {
        try {
            Element eteOut = (Element) out;
            String alias = getAlias();
            if (alias == null || alias.trim().equals("")) alias = getName();

            Object o = super.format(map.get(alias), map);
            Element e = DocumentHelper.createElement(getName());
            // Only String values are accepted; anything else fails with a TransformException
            // naming its class.
            if( o != null && !(o instanceof String)){
                throw new TransformException(getClass().getName() + ".format unsupported type: " + getName() + "Class: " + o.getClass().getName());
            }            
            if(o != null && isTrim()){
                o=((String)o).trim();                
            }
            if(o==null)o="";

            e.addText((String)o);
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
            if (in != null) {
                Element e = eteIn.element(getName());
                if (e != null) {
                    if(isTrim()){
                        data = e.getTextTrim();
                    } else{
                        // Without trimming, the raw text keeps surrounding whitespace.
                        data = e.getText();
                    }
                }
            }                            
            // Unlike the sibling parsers, this runs even when in is null, so the alias key is
            // written with the XmlField.parse result of null.
            data = super.parse(data, map);
            map.put(alias, data);
        } catch (Exception ex) {
            throw new TransformException(getClass().getName() + ".parse error: " + getName(), ex);
        }
        return null;
    }
    public boolean isTrim() {
        return trim2;
    }

    public void setTrim(boolean trim2) {
        this.trim2 = trim2;
    }
}
