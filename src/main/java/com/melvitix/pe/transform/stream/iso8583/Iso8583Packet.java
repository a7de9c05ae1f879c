/*
 * Builds and reads a whole ISO 8583 message from its configured children. format optionally
 * applies a format ObjectTransformer, writes the packed bitmap, lets an optional Iso8583Segment
 * pre-format some fields, then appends the body from Iso8583Fields. parse reverses this,
 * collecting fields into an insertion-ordered map keyed by element name. addChild assigns each
 * child to a slot by its type. The body element comes from the Include child when one is set, else
 * from the Iso8583Fields child.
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

public class Iso8583Packet extends TransformerElement {

	private BitMap bitMap;

	private Iso8583Fields iso8583Fields;

	private boolean assignedBitMap = true;

	private Iso8583Segment iso8583Segment;

	private Include include;

	public Object format(Object data, Map context) throws TransformException {
		if (objectTransformerF != null) {
			data = objectTransformerF.format(data, context);
		}
		if (assignedBitMap) {
			return formatForAssignedBitMap(data, (Map)data);
		} else {
			return formatForDynamicBitMap(data, (Map)data);
		}
	}

	private Object formatForDynamicBitMap(Object data, Map context)
			throws TransformException {
		return null;
	}

	private Object formatForAssignedBitMap(Object data, Map context)
			throws TransformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Object bitMapObject = ((Map) data).get(BitMap.BITMAP);
            byte[] bitMapBytes = (byte[]) bitMap.format(bitMapObject, context);
			out.write(bitMapBytes);
			// The entry is replaced by the BitSet because the segment and fields elements cast the
			// BITMAP value to BitSet; a "2,3" string becomes indices 1 and 2.
			BitSet bitSet = bitMap.getBitSet(bitMapObject, context);
			((Map) data).put(BitMap.BITMAP, bitSet);
			if (iso8583Segment != null) {
				// Runs before the body so the byte arrays it stores back into data are what the
				// fields element then writes.
				iso8583Segment.format(data, context);
			}

            Iso8583Fields fields;
            if (include != null) {
                fields = (Iso8583Fields) include.getElement("", (Map)data);
            } else {
                fields = iso8583Fields;
            }
            byte[] bodyBytes = (byte[])fields.format(data, context);
			out.write(bodyBytes);
		} catch (Exception e) {
			throw new TransformException(getClass().getName()
					+ ".format error: ", e);
		}

		return out.toByteArray();
	}

	public Object parse(Object input, Map context) throws TransformException {
		InputStream in = (InputStream) input;
        Map resultData = new LinkedHashMap();
		// The bitmap is read first because it decides which fields follow in the stream.
		BitSet bitSet = (BitSet) bitMap.parse(in, context);
		resultData.put(BitMap.BITMAP, bitSet);
        Iso8583Fields fields;
        if (include != null) {
            fields = (Iso8583Fields) include.getElement("", context);
        } else {
            fields = iso8583Fields;
        }
		// resultData is both the context the fields write into and the object returned here.
		Object object = fields.parse(in, resultData);
		if (iso8583Segment != null) {
			object = iso8583Segment.parse(object, resultData);
		}
		if (objectTransformerP != null) {
			// Unlike the segment and body, the parse transformer gets the caller's context rather
			// than resultData.
			object = objectTransformerP.parse(object, context);
		}
		return object;
	}

	private ObjectTransformer objectTransformerF;

	private ObjectTransformer objectTransformerP;

	public void addChild(Object child) {
		if (child instanceof BitMap) {
			bitMap = (BitMap) child;
		}
		if (child instanceof Include) {
		    include = (Include)child;
		}else if (child instanceof ObjectTransformer){
			String name = ((ObjectTransformer) child).getName();
			// A transformer named format is used only when formatting, one named parse only when
			// parsing, and any other name for both; a later child of the same kind replaces an
			// earlier one.
			if (name.compareToIgnoreCase("format") == 0) {
				objectTransformerF = (ObjectTransformer) child;
			} else if (name.compareToIgnoreCase("parse") == 0) {
				objectTransformerP = (ObjectTransformer) child;
			} else {
				objectTransformerF = (ObjectTransformer) child;
				objectTransformerP = (ObjectTransformer) child;
			}
		} else if (child instanceof Iso8583Segment) {
			iso8583Segment = (Iso8583Segment) child;
		} else if (child instanceof Iso8583Fields) {
			iso8583Fields = (Iso8583Fields) child;
		}
	}

	public Object[] getChildren() {
		if (include != null) {
			return new Object[] { bitMap, include, objectTransformerF, objectTransformerP};
		} else {
			return new Object[] { bitMap, iso8583Fields, objectTransformerF, objectTransformerP};
		}
	}

	public boolean isAssignedBitMap() {
		return assignedBitMap;
	}

	public void setAssignedBitMap(boolean value) {
		assignedBitMap = value;
	}
}
