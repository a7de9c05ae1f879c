/*
 * Writes a value's toString text in the field encoding and reads the field's bytes back as a
 * BigDecimal. A null value from Field.format gives null, and failures are wrapped in a
 * TransformException.
 */
package com.melvitix.pe.transform.stream.field;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;

import java.math.BigDecimal;
import java.util.Map;

public class BigDecimalTransformer extends Field {

	public Object format(Object context, Map accessor)
			throws TransformException {

		try {
			Object o = super.format(context, accessor);
			if (o == null) {
				return null;
			}

			// toString may use exponent notation, such as 1E+3, which the BigDecimal constructor
			// in parse accepts.
			return o.toString().getBytes(getEncoding());
		} catch (Exception e) {
			throw new TransformException(getClass().getName()
					+ ".format error: " + getName(), e);
		}
	}

	public Object parse(Object context, Map accessor)
			throws TransformException {

		try {
			byte[] ch = (byte[]) context;
			// The text is trimmed, so a field padded with spaces parses.
			return new BigDecimal(new String(ch, getEncoding()).trim());
		} catch (Exception e) {
			throw new TransformException(getClass().getName()
					+ ".parse error: " + getName(), e);
		}
	}
}
