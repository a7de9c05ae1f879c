/*
 * Gives selected fields a second encoding step around Iso8583Fields. In format, each listed
 * child's byte output replaces that field's value in the data map, so the fields element later
 * writes those bytes. In parse, the byte array left there by the fields element is re-parsed by
 * the child through a ByteArrayInputStream and replaces the entry. Its bitMap dictionary works as
 * in Iso8583Fields, but set bits without a child are skipped and scanning always starts at field
 * 2.
 */
package com.melvitix.pe.transform.stream.iso8583;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.TransformerListNode;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class Iso8583Segment extends TransformerListNode implements ElementFactoryAware {
	private String bitMap;
	private Map bitMapDictionary;
	/**
	 * Must be set before format or parse, which read its debug flag for each field they handle.
	 */
	private ElementFactory elementFactory;

	public Object format(Object data, Map context) throws TransformException {
		if (!(data instanceof Map)) {
            throw new TransformException(getClass().getName()
                    + ".format error: invalid input data" + getName());
		}
		BitSet bitSet = (BitSet) ((Map) data).get(BitMap.BITMAP);
		for (int i = 1; i < bitSet.length(); i++) {
			try {
				if (bitSet.get(i)) {
					TransformerElement element = (TransformerElement) getChild(i + 1);
					if (element != null) {
						byte[] result = (byte[]) element.format(((Map) data).get(element
								.getName()), (Map) data);
						((Map) data).put(element.getName(), result);
						if (elementFactory.getDebug()) {
							System.out.println("pre format->" + element.getName() + "="
									+ ((Map) data).get(element.getName()));
						}
					}
				}
			} catch (Exception e) {
				// The message carries the 0-based index, one less than the field number.
				throw new TransformException(getClass().getName() + ".format error: " + i
						);
			}
		}
		return data;
	}

	public Object parse(Object data, Map context)
			throws TransformException {

		BitSet bitSet = (BitSet) context.get(BitMap.BITMAP);
		for (int i = 1; i < bitSet.length(); i += 1)
			if (bitSet.get(i)) {
				TransformerElement element = (TransformerElement) getChild(i + 1);
				if (element != null) {
					// The stored value must be a byte array; anything else fails the cast, and
					// null fails when the stream is built.
					byte[] tmpBytes = (byte[])((Map)data).get(element.getName());
					Object object = element.parse(new ByteArrayInputStream(tmpBytes), context);
					((Map)data).put(element.getName(), object);
					if (elementFactory.getDebug()) {
						System.out.println(element.getName() + "=" + object);
					}
				}
			}

		return data;
	}

	public Object getChild(int bitNo) {
		Integer indexInteger = ((Integer) (bitMapDictionary.get(new Integer(bitNo))));
		if (indexInteger == null) {
			return null;
		}else{
			// The position comes from setBitMap: with "48,62", field 62 resolves to child 1.
			int index = indexInteger;
			return super.getChild(index);
		}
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
			// Repeated field numbers keep the later position, and positions still count every
			// token.
			bitMapDictionary.put(new Integer(nextIndex), new Integer(i));
			i++;
		}
	}

	public void setElementFactory(ElementFactory factory) {
		elementFactory = factory;
	}

	
	private String [] getLocalAddresses(){
		try {
			InetAddress address = InetAddress.getLocalHost();
			InetAddress[] addresses = InetAddress.getAllByName(address
					.getHostName());
			String returnStr[] = new String[addresses.length];
			for (int i = 0; i < addresses.length; i++) {
				returnStr[i] = addresses[i].getHostAddress();
			}
			return returnStr;
		} catch (UnknownHostException e) {
			return null;
		}		
	}
}
