/*
 * Picks a type name from the non-blank type attribute or from the bean property, looks up its
 * converter in the injected map, and runs the value through it. The convert attribute decides
 * whether the converted value or the original value is returned. With no type, the value passes
 * through untouched.
 */
package com.melvitix.pe.validation.style.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.AbstractValidator;
import com.melvitix.pe.validation.ValidationException;
import com.melvitix.pe.validation.convert.ConversionException;
import com.melvitix.pe.validation.convert.Converter;

import java.util.Map;

/**
 * 类型转换校验器. 按type选取转换器转换值, convert属性为false时只做转换校验并返回原值.
 * 
 */
public class TypeConvert extends AbstractValidator {

	/**
	 * Keyed by type-name strings, not by Class; it must be set before any call that has a type, or
	 * the lookup throws NullPointerException.
	 */
	private Map converters;

	private String type;

	@Override
	public Object validate(String name, Object value, Map attributes,
			String message, Context context) throws ValidationException {
		String strType = this.type;
		boolean convert = true;

		if (attributes != null) {
			String typeStr = (String) attributes.get("type");
			if (typeStr != null && typeStr.trim().length() > 0) {
				strType = typeStr;
			}
			String conv = (String) attributes.get("convert");
			if (conv != null && conv.trim().length() > 0) {
				// Boolean.valueOf makes any text other than "true", in any case, mean false, which
				// turns conversion into a check only.
				convert = Boolean.valueOf(conv);
			}

		}

		try {
			Object ret = null;
			if (strType == null || strType.length() <= 0) {

				return value;
			}

			Converter con = (Converter) converters.get(strType);
			if (con == null) {
				throw error(message, new Object[] { name, strType });
			}
			ret = con.convert(value);
			// Even with convert set to false the value must still convert, so a value its
			// converter rejects fails although the original would have been returned.
			return convert ? ret : value;
		} catch (ConversionException e) {
			// A ConversionException, like a missing converter, becomes a validation error carrying the name and type.
			// Other exceptions propagate.
			throw error(message, new Object[] { name, strType });
		}
	}

	public void setConverters(Map t) {
		this.converters = t;
	}

	public Map getConverters() {
		return converters;
	}

	public String getType() {
		return type;
	}

	public void setType(String string) {
		type = string;
	}

}
