/*
 * Converts an ISO 8583 bitmap between three forms: a comma-separated list of 1-based field
 * numbers, a BitSet whose index i stands for field i+1, and packed bytes where the top bit of byte
 * 0 is field 1. format packs a string or BitSet, using defaultValue when given null. parse unpacks
 * bytes read from a stream. A positive bits value fixes the length; at zero the length is 64 or
 * 128, signalled by field 1.
 */
package com.melvitix.pe.transform.stream.iso8583;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.BitSet;
import java.util.Map;
import java.util.StringTokenizer;

public class BitMap extends TransformerElement {

	private String defaultValue;
	public final static String BITMAP = "BITMAP";
	/**
	 * Bitmap length in bits; 0 means choose 64 or 128 from the data, otherwise bits/8 bytes are
	 * read and written, e.g. 64 gives 8 bytes.
	 */
	private int bits = 0;

	public String getName() {
		return BITMAP;
	}

	public Object format(Object data, Map context) throws TransformException {
		if (data == null) {
			if ((data = getDefaultValue()) == null) {
				throw new TransformException(getClass().getName()
						+ getName() + "input data is null");
			}
		}

		if (data instanceof String) {
			data = string2Bitset((String) data);
		}

		if (data instanceof BitSet) {
			return bitSet2byte((BitSet) data);
		} else {
			throw new TransformException(getClass().getName()
					+ getName() + "Unsupported type");
		}
	}

	/**
	 * Same input handling as format, but returns null instead of throwing when there is no value
	 * or the type is unsupported.
	 */
	public BitSet getBitSet(Object data, Map context) {
		if (data == null) {
			if ((data = getDefaultValue()) == null) {
				return null;
			}
		}

		if (data instanceof String) {
			data = string2Bitset((String) data);
		}

		if (data instanceof BitSet) {
			return (BitSet) data;
		} else {
			return null;
		}
	}

	public Object parse(Object data, Map context) throws TransformException {
		InputStream in = (InputStream) data;
		try {
			byte[] tmpBytes;
			if (bits > 0) {
				tmpBytes = new byte[(bits >> 3)];
				new DataInputStream(in).readFully(tmpBytes);
				return byte2BitSet(tmpBytes);
			} else {
				// the high bit of the first byte marks a 128-bit (secondary) bitmap
				byte tmpByte = (byte) in.read();
				if ((tmpByte & 0x80) == 0x80) {
					tmpBytes = new byte[16];
					new DataInputStream(in).readFully(tmpBytes, 1, 15);
				} else {
					tmpBytes = new byte[8];
					new DataInputStream(in).readFully(tmpBytes, 1, 7);
				}
				// The lead byte was consumed before the array was filled, so it is put back at
				// position 0 to keep field 1's flag in the result.
				tmpBytes[0] = tmpByte;
				return byte2BitSet(tmpBytes);
			}
		} catch (Exception e) {
			throw new TransformException(getClass().getName() + getName(), e);
		}
	}

	private BitSet byte2BitSet(byte[] bytes) {
		int len = bytes.length * 8;
		BitSet bmap = new BitSet(len);
		for (int i = 0; i < len; i++) {
			// Bit i lives in byte i/8, most significant bit first: i = 9 tests bytes[1] & 0x40.
			if ((bytes[i >> 3] & (0x80 >> (i % 8))) > 0)
				bmap.set(i);
		}
		return bmap;
	}

	public static BitSet string2Bitset(String bitMap) {
		StringTokenizer token = new StringTokenizer(bitMap, ",");
		BitSet ret = new BitSet();
		while (token.hasMoreElements()) {
			String next = token.nextElement().toString();
			int nextIndex = Integer.parseInt(next);
			// Field numbers are 1-based, so "2,65" sets indices 1 and 64.
			ret.set(nextIndex - 1);
		}
		return ret;
	}

	private byte[] bitSet2byte(BitSet bitSet) {
		int len;
		if (bits > 0) {
			len = bits;
		} else {
			// length() is the highest set index plus one, so any field above 64 needs the 128-bit
			// form: "2,65" gives 65 and thus 16 bytes.
			len = bitSet.length() > 64 ? 128 : 64;
		}
		byte result[] = new byte[(len >> 3)];
		for (int i = 0; i < len; i++) {
			if (bitSet.get(i))
				result[(i >> 3)] |= (0x80 >> (i % 8));
		}
		if (len > 64 && bits == 0) {
			// Only in the self-sized mode, field 1 is forced on so that a reader such as parse
			// knows 16 bytes follow.
			result[0] |= 0x80;
		}
		return result;
	}

	public static String bitSet2String(BitSet b) {

		int len = b.size();

		// Output stops at field 128 and lists set fields as 1-based numbers, the inverse of
		// string2Bitset: indices 0 and 1 give "1,2".
		len = len > 128 ? 128 : len;

		StringBuffer sb = new StringBuffer(len);
		boolean firstFlag = true;

		for (int i = 0; i < len; i++) {

			if (b.get(i)) {
				if (firstFlag) {
					firstFlag = false;
				} else {
					sb.append(',');
				}

				sb.append(i + 1);
			}
		}

		return sb.toString();
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String value) {
		defaultValue = value;
	}

	public void setBits(int value) {
		bits = value;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("<bitMap");
		if (getName() != null) {
			sb.append(" defaultValue=\"").append(getDefaultValue()).append(
					"\"");
		}

		sb.append("/>");
		return sb.toString();
	}

	public String[] getAttributes() {
		return new String[] { "defaultValue" };
	}
	
}
