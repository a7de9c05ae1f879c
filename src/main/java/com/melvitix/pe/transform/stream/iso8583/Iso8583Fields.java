/*
 * Writes and reads the data fields of an ISO 8583 body in bitmap order. setBitMap maps each field
 * number to the position of its child element, and getChild resolves a field number through that
 * map, so setBitMap must run before format or parse. Both directions take the BitSet stored under
 * BitMap.BITMAP, visit set indices from beginOffset upward and use the child for field index+1.
 * format concatenates the children's bytes; parse stores each parsed value in context under the
 * child's name.
 */
package com.melvitix.pe.transform.stream.iso8583;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.TransformerListNode;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class Iso8583Fields extends TransformerListNode implements ElementFactoryAware {
	/**
	 * Default 1 skips index 0, field 1, which in the packed bitmap flags the secondary bitmap
	 * rather than data.
	 */
	private int beginOffset = 1;
	private String bitMap;
	private Map bitMapDictionary;
	private ElementFactory elementFactory;

	public Object format(Object data, Map context) throws TransformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!(data instanceof Map)) {
            throw new TransformException(getClass().getName()
                    + ".format error: invalid input data" + getName());
		}
		BitSet bitSet = (BitSet) ((Map) data).get(BitMap.BITMAP);
		for (int i = beginOffset; i < bitSet.length(); i++) {
			try {
				if (bitSet.get(i)) {
					// Any failure in this block, including a set bit with no child, is reported as
					// fail_to_format_bit with the 1-based field number.
					TransformerElement element = (TransformerElement) getChild(i + 1);
					byte[] result = (byte[]) element.format(((Map) data).get(element
							.getName()), (Map) data);
					out.write(result);
					if (elementFactory.getDebug()) {
						System.out.println("format->" + element.getName() + "="
								+ ((Map) data).get(element.getName()));
					}
				}
			} catch (Exception e) {
				throw new TransformException("fail_to_format_bit" + (i + 1));
			}
		}
		return out.toByteArray();
	}

	public Object parse(Object input, Map context)
			throws TransformException {
		InputStream in = (InputStream) input;
		BitSet bitSet = (BitSet) context.get(BitMap.BITMAP);
		
		if (elementFactory.getDebug()) {
			System.out.println("BITMAP=" + bitSet);
		}

		for (int i = beginOffset; i < bitSet.length(); i++)
			if (bitSet.get(i)) {
				TransformerElement element = (TransformerElement) getChild(i + 1);
				if (element == null) {
					throw new TransformException("cannot_find_define_for_bit" + (i + 1));
				}
				Object object = element.parse(in, context);
				// Fields are read strictly in ascending field order, so each child must consume
				// exactly its own bytes for later fields to line up.
				context.put(element.getName(), object);
				
				if (elementFactory.getDebug()) {
					System.out.println(element.getName() + "=" + object);
				}
			}

		return context;
	}

	public Object getChild(int bitNo) {
		Integer index = (Integer) (bitMapDictionary.get(new Integer(bitNo)));
		if (index == null) {
			return null;
		}
		return super.getChild(index.intValue());
	}

	public String getBitMap() {
		return bitMap;
	}

	public void setBitMap(String value) {
		bitMap = value;
		bitMapDictionary = new HashMap();
		StringTokenizer token = new StringTokenizer(bitMap, ",");
		int i = 0;
		while (token.hasMoreElements()) {
			String next = (String) token.nextElement();
			int nextIndex = Integer.parseInt(next);
			// The value is the token's position: "2,3,4" maps field 2 to 0, 3 to 1 and 4 to 2; a
			// token such as " 3" makes parseInt throw.
			bitMapDictionary.put(new Integer(nextIndex), new Integer(i));
			i++;
		}
	}

	public void setElementFactory(ElementFactory factory) {
		elementFactory = factory;
	}

	public void setBeginOffset(int offset) {
		beginOffset = offset;
	}

}
