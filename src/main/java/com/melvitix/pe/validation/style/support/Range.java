/*
 * Checks that a Comparable value lies between a minimum and a maximum taken from bean properties
 * or from the range attribute. Bounds from the attribute start as strings; they are converted to
 * the value's own class by a converter looked up in the converters map under that class, and stay
 * strings when no converter is found. A null bound leaves that side open; a violation raises the
 * error with the name and both bounds.
 */
package com.melvitix.pe.validation.style.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.AbstractValidator;
import com.melvitix.pe.validation.ValidationException;
import com.melvitix.pe.validation.convert.Converter;

import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * 大小范围验证.
 * 
 */
public class Range extends AbstractValidator {
	private Comparable min;

	private Comparable max;

	/**
	 * Keyed by Class, like the map ConverterRegister builds.
	 */
	private Map converters;

	public Object validate(String name, Object value, Map attributes,
			String message, Context context) throws ValidationException {
		Comparable val = (Comparable)value;
		Comparable minVal = this.min;
		Comparable maxVal = this.max;
		if (attributes != null) {
			String valueStr = (String) attributes.get("range");
			Converter c = null;
			if(this.converters != null){
				// The lookup uses the value's runtime class, so a Long value needs a Long.class
				// key; the value must be non-null here.
				c = (Converter)converters.get(value.getClass());
			}
			if (valueStr != null) {

				// The attribute has the same "n" or "min,max" form as in Length, and an empty side
				// keeps the property bound; the emptiness test trims, but the converter receives
				// the untrimmed piece, so "1, 10" passes " 10".
				String[] array = StringUtils.commaDelimitedListToStringArray(valueStr);

				if (array.length == 1) {
					if (array[0].trim().length() > 0) {
						minVal = c == null ? (Comparable) array[0] : (Comparable) c.convert(array[0]);
						maxVal = minVal;
					}
				} else if (array.length > 1) {
					if (array[0].trim().length() > 0) {
						minVal = c == null ? (Comparable) array[0] : (Comparable) c.convert(array[0]);
					}
					if (array[1].trim().length() > 0) {
						maxVal = c == null ? (Comparable) array[1] : (Comparable) c.convert(array[1]);
					}
				}
			}
		}
		// Without a converter, a non-String value compared with a String bound throws
		// ClassCastException; String bounds compare character by character, so the value "9" with
		// range "1,10" fails because "9" sorts after "10".
		if ((minVal != null && val.compareTo(minVal) < 0)
				|| (maxVal != null && val.compareTo(maxVal) > 0)) {
			throw error(message, new Object[] { name, minVal, maxVal });
		}

		return value;

	}

	public Comparable getMax() {
		return max;
	}

	public Comparable getMin() {
		return min;
	}

	public void setMax(Comparable value) {
		max = value;
	}

	public void setMin(Comparable value) {
		min = value;
	}

	public Map getConverters() {
		return converters;
	}

	public void setConverters(Map converters) {
		this.converters = converters;
	}
}
