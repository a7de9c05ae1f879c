/*
 * Converts values to one enum type by constant name; setType must be given the enum class before
 * convert.
 */
package com.melvitix.pe.common.util.beanmap.valuetransformer;

/**
 * {@link Enum}值转换.
 */
public class EnumValueTransformer<T extends Enum<T>> extends AbstractValueTransformer<T> {

    private Class<T> type;
    @Override
    public T convert(Object obj) {

        if (obj == null) {
            return null;
        }
        if (obj.getClass() == type) {
            return (T) obj;
        }

        // The name is trimmed and matched case-sensitively, so " RED " gives RED, a blank string
        // gives null and an unknown name throws IllegalArgumentException.
        String name = String.valueOf(obj).trim();
        return name.length() > 0 ? Enum.valueOf(type, name) : null;

    }

    @Override
    public Class<T> getType() {
        return this.type;
    }

    public void setType(Class<T> type) {
        this.type = type;
    }
}
