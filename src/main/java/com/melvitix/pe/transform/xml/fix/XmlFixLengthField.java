package com.melvitix.pe.transform.xml.fix;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformRuntimeException;
import com.melvitix.pe.transform.xml.XmlField;

import java.util.Map;

/**
 * 固定长度Field
 */
public class XmlFixLengthField extends XmlField {

	// 是否左对齐
	private boolean leftJustified = true;
	private String filling;
	private byte fillingByte;
	private boolean fillingResolved = false;

	/**
	 * Works out the filling byte on first use and caches it. One character uses its first byte,
	 * longer text is decoded as a number such as "0x20", and an empty or absent filling gives
	 * zero.
	 */
	private void fillBytes(byte[] bytes) {
		if (!fillingResolved) {
			if (filling == null || filling.length() == 0) {
				fillingByte = 0;
			} else {
				try {
					if (filling.length() == 1) {
						fillingByte = filling.getBytes()[0];
					} else {
						fillingByte = (byte) (Integer.decode(filling)
								.byteValue() & 0xff);
					}
				} catch (Exception e) {
					throw new TransformRuntimeException(getClass().getName()
							+ ".initWithFilling error: " + getName(), e);
				}
			}
			fillingResolved = true;
		}
		// A zero byte leaves the array untouched, so "0x00" acts like no filling, while "0" is the
		// character's own byte.
		if (fillingByte != 0) {
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = fillingByte;
			}
		}
	}

	public Object format(Object object, Map context) throws TransformException {
		return null;
	}

	public Object parse(Object object, Map context) throws TransformException {
		return object;
	}

	public String getFilling() {
		return filling;
	}

	public void setFilling(String filling) {
		this.filling = filling;
	}

	public boolean isLeftJustified() {
		return leftJustified;
	}

	public void setleftJustified(boolean leftJustified) {
		this.leftJustified = leftJustified;
	}


}
