package com.melvitix.pe.validation.convert;

public interface Converter {
	
	/**
	 * 
	 * @param value
	 * @return 转换后的值
	 * @throws ConversionException
	 */
	public Object convert(Object value) throws ConversionException;
	
	/**
	 * ConverterRegister keys converters by this class and skips those returning null.
	 */
	public Class getType();

}
