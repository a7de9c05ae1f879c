/*
 * Writes a named block. Each record is one byte holding the name's byte count, then the name
 * bytes, then the segment's formatted bytes. In dynamic mode the input map's entry under the name
 * is a list, and one record is written for each item. Otherwise the whole input map is formatted
 * once. parse passes the stream straight to the segment without reading any name prefix.
 */
package com.melvitix.pe.transform.sop;

import com.melvitix.pe.transform.TransformException;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SOPWindowObject implements Element, SOPObject {
	private Segment segment;
	/**
	 * Makes sure the dictionary is applied to the segment only once.
	 */
	private boolean dictChanged;
	private String name;

	private boolean dynamic = false;

	public SOPWindowObject() {
		dictChanged = false;
	}

	public Object format(Object inputData, Map map) throws TransformException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		if (!(inputData instanceof Map)) {
			throw new TransformException(
					"SOP SOPWindowObject.format error: invalid input data"
							+ getName() + inputData);
		}
		if (dynamic) {// List
			// A missing or empty list produces zero bytes, with not even the name written.
			List lst = (List) ((Map) inputData).get(getName());
			if (lst == null || lst.size() == 0) {
				return bytes.toByteArray();
			}
			for (Iterator it = lst.iterator(); it.hasNext();) {
				try {
					byte[] nameBytes = getName().getBytes();
					// write(int) keeps only the low 8 bits, so a name longer than 255 bytes gets a
					// wrapped length byte. getBytes uses the platform default charset.
					bytes.write(nameBytes.length);
					bytes.write(nameBytes);
					// Each list item goes to the segment as its own input; Segment.format rejects
					// items that are not maps.
					Object o = segment.format(it.next(), map);
					bytes.write((byte[]) o);
				} catch (Exception ex) {
					throw new TransformException(
							"SOP SOPForm.format error: " + getName() + ex);
				}
			}
		} else {// single
			try {
				byte[] nameBytes = getName().getBytes();
				bytes.write(nameBytes.length);
				bytes.write(nameBytes);

				// The whole input map is passed, not the entry stored under this object's name.
				byte[] sgmtBytes = (byte[]) segment.format(inputData, map);
				bytes.write(sgmtBytes);
			} catch (Exception ex) {
				throw new TransformException(
						"SOP SOPForm.format error: " + getName() + ex);
			}
		}

		byte[] byteArray = bytes.toByteArray();
		return byteArray;
	}

	public Object parse(Object bytes, Map map) throws TransformException {
		return segment.parse(bytes, map);
	}

	public String getName() {
		if (name == null)
			return "";
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public static void main(String[] args) {

	}

	public Segment getSegment() {
		return segment;
	}

	public void setSegment(Segment segment) {
		this.segment = segment;
	}

	public int length() {
		return 0;
	}

	public void changeDict(Object dictionary) {
		// dictionary中是该element的定义
		if (!dictChanged) {
			dictChanged = true;
			segment.changeDict(dictionary);
		}
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}
}
