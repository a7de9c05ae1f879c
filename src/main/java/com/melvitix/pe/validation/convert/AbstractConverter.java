/*
 * Base for converters that turn a raw value into a target type. convert handles null input and
 * values already of the configured type itself, and hands everything else to the subclass's
 * internalConvert. Any exception from internalConvert becomes the default value if one is set, or
 * a ConversionException if not.
 */
package com.melvitix.pe.validation.convert;

public abstract class AbstractConverter implements Converter {
	private Object defaultValue;
	private boolean useDefault;
	private Class type;

	public Object convert(Object value) {
		if (value == null) {
			if (useDefault) {
				return defaultValue;
			} else {
				throw new ConversionException("No value specified");
			}
		}

		// With type unset, every non-null value goes through internalConvert.
		if (type != null && type.isInstance(value))
			return value;

		try {
			return internalConvert(value);
		} catch (Exception e) {
			if (useDefault)
				return defaultValue;
			else
				throw new ConversionException("pe.core.fail_to_convert", e);
		}

	}

	protected abstract Object internalConvert(Object value) throws Exception;

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
		// Setting any default, even null, turns on the fallback for both null input and failed
		// conversions.
		setUseDefault(true);
	}

	public void setType(Class type) {
		this.type = type;
	}

	protected void setUseDefault(boolean useDefault) {
		this.useDefault = useDefault;
	}

	public Class getType() {
		return type;
	}

}
