package com.melvitix.pe.channel.ws.databinding.stax.mapper;

import javax.xml.namespace.QName;

/**
 * A restricted simple type the Mapping maps to an enum class: the text is the constant's name.
 */
class EnumTypeMapper extends SimpleTypeMapper {

	public EnumTypeMapper(Class<?> enumClass, QName qname, boolean element) {
		super(enumClass, qname, element);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object valueToType(Object value) {
		if (value == null || getType().isInstance(value))
			return value;
		return Enum.valueOf((Class) getType(), value.toString());
	}

	public Object typeToValue(Object bean) {
		if (bean instanceof Enum)
			return ((Enum<?>) bean).name();
		return bean == null ? null : bean.toString();
	}
}
