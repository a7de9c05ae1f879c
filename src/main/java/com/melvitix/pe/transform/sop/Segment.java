/*
 * An ordered list of elements that makes up one record. format looks up each element's value in an
 * input map by the element's name and joins the outputs. parse reads the elements in the same
 * order from one stream and collects the results under their names. length adds up the declared
 * element lengths. changeDict reads a JDOM definition whose children point to elements by name or
 * by 1-based position. It applies default value, convert, mapping and alias to Field elements, and
 * passes nested definitions on to SOPForm elements.
 */
package com.melvitix.pe.transform.sop;

import com.melvitix.pe.transform.TransformException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Segment implements Element {
    /**
     * The list order is the byte layout used by both format and parse.
     */
    private ArrayList elements;

    private String name;

    public Segment() {
        elements = new ArrayList();
    }

    public Segment(int size) {
        elements = new ArrayList(size);
    }

    public Object format(Object inputData, Map map) throws TransformException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        if (!(inputData instanceof Map)) {
            // The error names the first element when there is one, otherwise the segment itself.
            String name = this.getName();
            if (elements.size() > 0)
                name = ( (Element)elements.get(0)).getName();
            throw new TransformException("SOP Segment.format error: " +
                                         "invalid input data" + name);
        }

        // format
        for (Iterator it = elements.iterator(); it.hasNext(); ) {
            Object value = null;

            Element element = (Element) it.next();
            // A null element is reported to stderr and skipped; the other elements are still
            // formatted.
            if (element == null) {
                System.err.println("Segment.format find a null element in segment definiation");
                continue;
            }
            String elementName = element.getName();
            try { //get property by element name
                // A name like "$acct.no" reads inputData.get("acct").get("no"). A "$" name without
                // a dot, or an empty name, throws and is reported as a TransformException.
                if (elementName.charAt(0) == '$') {
                    int i = elementName.indexOf('.');
                    String path = elementName.substring(1, i);
                    String prop = elementName.substring(i + 1);
                    value = ((Map) ((Map) inputData).get(path)).get(prop);
                } else {
                    // A key that is absent gives null, and the element decides what that means,
                    // for example by using its default.
                    value = ( (Map) inputData).get(elementName);
                }
            } catch (Exception ex) {
                throw new TransformException(
                        "SOP Segment.format error: " +
                        elementName + ex);
            }

            try {
                // Each element must return a byte[].
                byte[] subBytes = (byte[]) element.format(value, map);
                bytes.write(subBytes);
            } catch (Exception ex) {
                throw new TransformException(
                		"SOP Segment.format error: " + "elementName:"+elementName + "inputData:"+inputData + ex);
            }
        }
        byte[] byteArray = bytes.toByteArray();
        return byteArray;
    }

    public Object parse(Object bytes, Map map) throws TransformException {
        InputStream in = (InputStream) bytes;
        // If two elements share a name, the later one's value overwrites the earlier one.
        Map map_rtn = new HashMap();
        for (Iterator it = elements.iterator(); it.hasNext(); ) {
            Element element = (Element) it.next();
            Object subObj = element.parse(in, map);
            // The key is the element's name when parsing runs, so names changed by changeDict
            // become the keys.
            map_rtn.put(element.getName(), subObj);
        }
        return map_rtn;
    }

    public void addField(Element field) {
        elements.add(field);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Example: fields declaring 10 and 20 plus a VariableField, which returns 0, give 30.
     */
    public int length() {
        int len = 0;
        for (Iterator it = elements.iterator(); it.hasNext(); ) {
            Element element = (Element) it.next();
            len = len + element.length();
        }
        return len;
    }

    public int size() {
        return elements.size();
    }

    public void changeDict(Object dictionary) {
        //dictionary中是该element的定义
        List list = ((org.jdom.Element)dictionary).getChildren();
        Map aliases = new HashMap();
        Map subElements = new HashMap();
        Map defaults = new HashMap();
        Map converts = new HashMap();
        Map mappings = new HashMap();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            org.jdom.Element el = (org.jdom.Element) it.next();
            String name = el.getAttributeValue("name");
            String alias = el.getAttributeValue("alias");
            if (alias != null)
                aliases.put(alias, name);

            // Children that have nested definitions are kept for forms, keyed by the alias if it
            // is not blank, otherwise by the name.
            if (el.hasChildren()) {
                if (alias != null && alias.trim().length() > 0)
                    subElements.put(alias, el);
                else
                    subElements.put(name, el);
            } else {
                // For leaf children, defaultValue, convert and mapping are each keyed by the alias
                // if it is not blank, otherwise by the name.
                String dv = el.getAttributeValue("defaultValue");

                if (dv != null) {
                    if (alias != null && alias.trim().length() > 0)
                        defaults.put(alias, dv);
                    else
                        defaults.put(name, dv);
                }
                dv = el.getAttributeValue("convert");
                if (dv != null) {
                    if (alias != null && alias.trim().length() > 0)
                        converts.put(alias, dv);
                    else
                        converts.put(name, dv);
                }
                dv = el.getAttributeValue("mapping");
                if (dv != null) {
                    if (alias != null && alias.trim().length() > 0)
                        mappings.put(alias, dv);
                    else
                        mappings.put(name, dv);
                }
            }
        }
        // 1~n : 都可以用name or 映射后的name
        int i = 1;
        // i is the element's 1-based position. Example: a third element named ACCT is looked up
        // under "ACCT" first, then under "3".
        Element el;
        for (Iterator it = elements.iterator(); it.hasNext(); ) {
            el = (Element) it.next();
            if (el instanceof Field) {
                //get default value by element name
                String value = (String) defaults.get(el.getName());
                if (value != null) {
                    ( (Field) el).setDefaultValue(value);
                } else {//get default value by index
                    value = (String) defaults.get(new Integer(i).toString());
                    if (value != null)
                        ( (Field) el).setDefaultValue(value);
                }
                value = (String) converts.get(el.getName());
                if (value != null) {
                    ( (Field) el).setConvert(value);
                } else {
                    value = (String) converts.get(new Integer(i).toString());
                    if (value != null)
                        ( (Field) el).setConvert(value);
                }
                value = (String) mappings.get(el.getName());
                if (value != null) {
                    ( (Field) el).setMapping(value);
                } else {
                    value = (String) mappings.get(new Integer(i).toString());
                    if (value != null) {
                        ( (Field) el).setMapping(value);
                    }
                }
                // Renaming comes last, so the earlier lookups still use the old name.
                value = (String) aliases.get(el.getName());

                if (value != null) {
                    ( (Field) el).setName(value);
                } else {
                    value = (String) aliases.get(new Integer(i).toString());
                    if (value != null) {
                        ( (Field) el).setName(value);
                    }
                }
            } else if (el instanceof SOPForm) {
                String value = (String) aliases.get(el.getName());
                org.jdom.Element dic = (org.jdom.Element) subElements.get(el.
                        getName());
                if (dic != null) {
                    el.changeDict(dic);
                }
                if (value != null) {
                    ( (SOPForm) el).setName(value);
                }
            }
            // i counts every element, including those that are neither Field nor SOPForm, so
            // positions match the list order.
            i++;
        }
    }
}
