package com.melvitix.pe.transform.stream;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.fix.FixedLengthField;

import java.util.Map;

/**
 * Filler of a fixed length that carries no property: format writes length fill bytes whatever
 * the value, parse consumes length bytes, which the segments discard.
 */
public class Skip extends FixedLengthField {

	public Object format(Object value, Map context) throws TransformException {
		return super.format(null, context);
	}
}
