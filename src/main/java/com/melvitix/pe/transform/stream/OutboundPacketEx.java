/*
 * Builds and reads a packet made of a head segment followed by body parts chosen through Include
 * elements. Formatting renders every body first, stores each body's byte length and their total in
 * the data map under the configured length key, then renders the head so it can carry those
 * lengths, and joins head and bodies. Parsing reads the head from the stream and copies its fields
 * into the context used to pick each body. It then gathers all body fields into one result map.
 * Optional object transformers reshape the data before formatting and after parsing, and addChild
 * wires in every child.
 */
package com.melvitix.pe.transform.stream;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.object.ObjectTransformer;
import com.melvitix.pe.util.config.Include;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 外部转换格式类
 * 可以在本身调用外部格式
 */
public class OutboundPacketEx extends TransformerElement {

    private Segment segment;
    private String nameOfBodyLength;
    private String formatPrefix = "format";
    private String parsePrefix = "parse";

    private List includes = new ArrayList();

    @SuppressWarnings("rawtypes")
	private ObjectTransformer objectTransformerF;
    @SuppressWarnings("rawtypes")
	private ObjectTransformer objectTransformerP;

    @SuppressWarnings({ "rawtypes", "unchecked" })
	public Object format(Object data, Map context)
            throws TransformException {

        // The transformer's return value replaces data, and later steps cast it to Map, so it must
        // return a Map.
        if (objectTransformerF != null) {
            // perform transformations in hierarchical objects.
            // such as, change one object substructure to another format.
            data = objectTransformerF.format(data, context);
        }

        int totalLength = 0;
        List bodys = new ArrayList(includes.size());
        for (int i = 0; i < includes.size(); i++) {
            Include include = (Include) includes.get(i);
            // The include chooses its element from the format prefix and the current data map, so
            // which body is used can depend on field values.
            Transformer body = (Transformer) include.getElement(getFormatPrefix(), (Map<?, ?>) data);
            byte[] bodyBytes = (byte[])body.format(data, context);
            bodys.add(bodyBytes);
            ((Map) data).put(getNameOfBodyLength() + (i + 1), new Integer(bodyBytes.length));
            totalLength += bodyBytes.length;
        }
        ((Map) data).put(getNameOfBodyLength(), new Integer(totalLength));

        // The head is formatted only after all bodies, so it can read the length entries just
        // stored.
        byte[] headBytes = (byte[])segment.format(data, context);

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(headBytes);
            for (int i = 0; i < bodys.size(); i++) {
				out.write((byte[]) bodys.get(i));
			}
            return out.toByteArray();
        } catch (Exception e) {
            throw new TransformException(getClass().getName() + ".format error: " + getName(), e);
        }
    }

    @SuppressWarnings({ "rawtypes" })
	public Object parse(Object input, Map context)
            throws TransformException {

        InputStream data = (InputStream) input;
        Map result=new HashMap();
        Map headMap = (Map) segment.parse(data, context);

        // context only be changed inside include element.
        if (context == null) {
            // A copy is made so that head fields added for body selection do not leak into the
            // caller's context.
            context = new HashMap(headMap);
        } else {
            context = new HashMap(context);
            context.putAll(headMap);
        }
        result.putAll(headMap);
        for (int i = 0; i < includes.size(); i++) {
            Include include = (Include) includes.get(i);
            Transformer body = (Transformer) include.getElement(getParsePrefix(), context);

            // An ObjectTransformer body reshapes the accumulated result map instead of reading the
            // stream, and its output is cast to HashMap.
            if (body instanceof ObjectTransformer) {
                result =(HashMap)body.parse(result, context);
            } else {
                // Other bodies read from the same stream one after another, in include order,
                // after the head.
                Map tranData = (Map) body.parse(data, context);
                result.putAll(tranData);
            }
        }

        if (objectTransformerP != null) {
            result = (Map)objectTransformerP.parse(result, context);
        }
        return result;
    }

    public void addChild(Object child) {
        // A later Segment replaces an earlier one. Includes keep their insertion order, which
        // fixes the body order for both format and parse.
        if (child instanceof Segment) {
            segment = (Segment) child;
        } else if (child instanceof Include) {
            includes.add(child);
        } else if (child instanceof ObjectTransformer) {
            String name = ((ObjectTransformer) child).getName();
            // A transformer named "format" or "parse" (case ignored) fills only that direction,
            // and any other name fills both.
            if (name.compareToIgnoreCase("format") == 0) {
                objectTransformerF = (ObjectTransformer) child;
            } else if (name.compareToIgnoreCase("parse") == 0) {
                objectTransformerP = (ObjectTransformer) child;
            } else {
                objectTransformerF = (ObjectTransformer) child;
                objectTransformerP = (ObjectTransformer) child;
            }
        }
    }

    public Object[] getChildren() {
        // Only the head segment is reported here; includes and object transformers are left out.
        return new Object[]{segment};
    }

    /**
     * @return Returns the nameOfBodyLength.
     */
    public String getNameOfBodyLength() {
        return nameOfBodyLength;
    }

    /**
     * @param nameOfBodyLength The nameOfBodyLength to set.
     */
    public void setNameOfBodyLength(String nameOfBodyLength) {
        this.nameOfBodyLength = nameOfBodyLength;
    }

    /**
     * @return Returns the formatPrefix.
     */
    public String getFormatPrefix() {
        return formatPrefix;
    }

    /**
     * @return Returns the parsePrefix.
     */
    public String getParsePrefix() {
        return parsePrefix;
    }

    /**
     * @param formatPrefix The formatPrefix to set.
     */
    public void setFormatPrefix(String formatPrefix) {
        this.formatPrefix = formatPrefix;
    }

    /**
     * @param parsePrefix The parsePrefix to set.
     */
    public void setParsePrefix(String parsePrefix) {
        this.parsePrefix = parsePrefix;
    }

}
