/*
 * Formats and parses a whole ISO 8583 message: a bitmap followed by data fields. format optionally
 * runs formatTransformer, writes the BitMap bytes, replaces the map's BITMAP entry with the
 * BitSet, lets an optional Iso8583Segment turn selected entries into bytes in place, then appends
 * the Iso8583Fields output, using the include's element when one is set. parse reverses this:
 * bitmap, fields into a new ordered map, segment, then parseTransformer. addChild routes
 * configured children into these slots by type.
 */
package com.melvitix.pe.transform.stream.iso8583;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.object.ObjectTransformer;
import com.melvitix.pe.util.config.Include;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ISO8583包。
 */
public class Iso8583Packet extends TransformerElement {
    
    private boolean assignedBitMap = true;
    private BitMap bitMap;
    private Include include;
    private Iso8583Segment segment;
    
    private Iso8583Fields fields;
    private ObjectTransformer formatTransformer, parseTransformer;

    /**
     * 构造函数.
     */
    public Iso8583Packet() {
    }
    
    public Object format(Object input, Map context)
        throws TransformException {
        Object result;
        if (formatTransformer != null) {
            input = formatTransformer.format(input, context);
        }
        if (assignedBitMap) {
            // The transformed input serves as both data and context, so after formatTransformer it
            // must be a Map.
            result = formatWithBitMap(input, (Map) input);
        } else {
            result = formatNoBitMap(input, (Map) input);
        }
        return result;
    }

    private Object formatNoBitMap(Object input, Map context) throws TransformException {
        return null;
    }

    private Object formatWithBitMap(Object input, Map context)
        throws TransformException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        try {
            // The raw entry may be a BitSet, a comma list of field numbers or null, in which case
            // the BitMap's default value applies.
            Object checkDataSet = ((Map) input).get(BitMap.BITMAP);
            baos.write((byte[]) bitMap.format(checkDataSet, context));
            
            // The same entry is converted again into a BitSet and stored back, because
            // Iso8583Fields and Iso8583Segment read the BITMAP entry as a BitSet.
            BitSet bitSet = bitMap.getBitSet(checkDataSet, context);
            ((Map) input).put(BitMap.BITMAP, bitSet);
            if (segment != null) {
                // The segment runs before the fields so that the byte arrays it puts into the map
                // are what the fields then write.
                segment.format(input, context);
            }
            Iso8583Fields fields;
            if (include != null) {
                // The include is resolved on every call, with the current message map as its
                // argument.
                fields = (Iso8583Fields) include.getElement("", (Map) input);
            } else {
                fields = this.fields;
            }
            baos.write((byte[]) fields.format(input, context));
        } catch (Exception e) {
            throw new TransformException(getClass().getName() + ".format error: ", e);
        }
        return baos.toByteArray();
    }

    public Object parse(Object input, Map context)
        throws TransformException {
        InputStream is = (InputStream) input;
        // A LinkedHashMap keeps entries in the order they were read; the caller's context is still
        // what include and parseTransformer receive.
        Map newMap = new LinkedHashMap();
        newMap.put(BitMap.BITMAP, (BitSet) bitMap.parse(is, context));
        Iso8583Fields fields;
        if (include != null) {
            fields = (Iso8583Fields) include.getElement("", context);
        } else {
            fields = this.fields;
        }
        input = fields.parse(is, newMap);
        if (segment != null) {
            // The segment decodes, in place, entries the fields left as byte arrays.
            input = segment.parse(input, newMap);
        }
        if (parseTransformer != null) {
            input = parseTransformer.parse(input, context);
        }
        return input;
    }
    
    public void addChild(Object child) {
        // A BitMap only fills the bitmap slot. An ObjectTransformer named format or parse,
        // ignoring case, fills that one slot, and any other name fills both; a later child of the
        // same kind replaces the earlier one.
        if (child instanceof BitMap) {
            this.bitMap = (BitMap) child;
        }
        if (child instanceof Include) {
            this.include = (Include) child;
        } else if (child instanceof ObjectTransformer) {
            String name = ((ObjectTransformer) child).getName();
            if (name.compareToIgnoreCase("format") == 0) {
                this.formatTransformer = (ObjectTransformer) child;
            } else if (name.compareToIgnoreCase("parse") == 0) {
                this.parseTransformer = (ObjectTransformer) child;
            } else {
                this.formatTransformer = (ObjectTransformer) child;
                this.parseTransformer = (ObjectTransformer) child;
            }
        } else if (child instanceof Iso8583Segment) {
            this.segment = (Iso8583Segment) child;
        } else if (child instanceof Iso8583Fields) {
            this.fields = (Iso8583Fields) child;
        }
    }
    
    public Object[] getChildren() {
        if (include != null) {
            // Lists either the include or the fields, whichever is configured.
            return new Object[]{bitMap, include, formatTransformer, parseTransformer};
        } else {
            return new Object[]{bitMap, fields, formatTransformer, parseTransformer};            
        }
    }
    
    public boolean isAssignedBitMap() {
        return assignedBitMap;
    }
    
    public void setAssignedBitMap(boolean assignedBitMap) {
        this.assignedBitMap = assignedBitMap;
    }

}
