/*
 * Encodes a Java array as a run of child-element encodings and decodes such a run back into an
 * Object[]. When formatting, it can first write a length prefix through the optional counter, then
 * encode each array item in order with the single element child. When parsing, the counter
 * supplies the item count, or the count falls back to 500. Each item is then parsed from the same
 * stream, and each parse consumes its own bytes.
 */
package com.melvitix.pe.transform.stream;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.util.config.Element;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  数组字段。默认最大循环次数为500
 *
 */
public class ArrayField extends TransformerElement implements Format2Stream {
    /**
     * Optional child that formats the item count before the items and parses it back before the
     * loop.
     */
    private Counter counter;
    private Element element;
    private boolean ignoreException = false;

    public Object format(Object obj, Map context) throws TransformException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        format(baos, obj, context);
        return baos.toByteArray();
    }

    public void format(OutputStream out, Object obj, Map context) throws TransformException {
    	if (obj==null){
    		obj=new Object[0];
    	}
        // A Collection or any other non-array object fails here, and a null input has already been
        // turned into an empty array above.
        if (!obj.getClass().isArray()) {
            throw new TransformException(getClass().getName() + ".format error: invalid input data"+this.getName());
        }
        int length = Array.getLength(obj);
        try {
        	if (counter != null) {
                // Example: a 3-item array writes the counter's bytes for 3, followed by the three
                // item encodings.
                out.write((byte[]) counter.format(new Integer(length), context));
            }
            // A Format2Stream child writes straight into out. Any other child must return a
            // byte[], which is then written.
            if (element instanceof Format2Stream) {
                for (int i = 0; i < length; i++) {
                    Object ele = Array.get(obj, i);
                    ((Format2Stream) element).format(out, ele, context);
                }

            }else{
            	for (int i = 0; i < length; i++) {
                    Object ele = Array.get(obj, i);
                    out.write((byte[])((TransformerElement)element).format(ele, context));
            }
            }
            
        } catch (Exception e) {
            // IO failures, casts of non-byte[] results, and child errors are all rethrown as
            // TransformException carrying this field's name.
            throw new TransformException(getClass().getName() + ".format error: "+this.getName(), e);
        }

    }

    public Object parse(Object in, Map context) throws TransformException {
        InputStream is = (InputStream) in;

        // With no counter, exactly 500 items are read unless ignoreException ends the loop at the
        // first failing item.
        int length = 500;
        List al;
        if (counter != null) {
            length = ((Integer) counter.parse(is, context)).intValue();
            al = new ArrayList();
        } else {
            al = new ArrayList();
        }
        for (int i = 0; i < length; i++) {
            try {
                al.add(((TransformerElement) element).parse(is, context));
            } catch (TransformException e) {
                // With ignoreException set, the items parsed so far are returned and the failing
                // item is dropped.
                if (ignoreException) {
                    break;
                } else {
                    throw e;
                }
            }
        }
        return al.toArray();
    }

    /**
     * A Counter fills the counter slot and anything else becomes the item element. A later child
     * of the same kind replaces the earlier one.
     */
    public void addChild(Object o) {
        if (o instanceof Counter) {
            this.counter = (Counter) o;
        } else {
            this.element = (Element) o;
        }

    }

    /**
     * Either entry may be null when that child was never added.
     */
    public Object[] getChildren() {
        return new Object[] { this.counter, this.element };
    }

    public void setIgnoreException(boolean ignoreException) {
        this.ignoreException = ignoreException;
    }

}
