/*
 * Counter for layouts where the item count comes from configuration rather than the stream, so a
 * repeating field loops a set number of times.
 */
package com.melvitix.pe.transform.stream;

import com.melvitix.pe.transform.TransformException;

import java.util.Map;

/**
 * Segment counter with a fixed value: parsing returns the configured value,
 * formatting writes nothing.
 */

public class FixedValueCounter extends Counter {
	/**
	 * The default of 0 makes a counter-driven parse loop read no items.
	 */
	private int value;

	public Object format(Object obj, Map context) throws TransformException {
		return new byte[0];
	}

	public Object parse(Object obj, Map context) throws TransformException {
		return new Integer(getValue());
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
	
	 public String toString(){
		 return new StringBuffer("<fixCounter").
		 append(" value=\"").append(getValue()).append("\"").
		 append("/>").
		 toString();
	 }
	 public String[] getAttributes(){
		 return new String[]{"value"};
	 }
}
