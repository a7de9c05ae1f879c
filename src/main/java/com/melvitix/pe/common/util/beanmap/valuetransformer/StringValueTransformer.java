package com.melvitix.pe.common.util.beanmap.valuetransformer;

/**
 * {@link String}值转换.
 */
public class StringValueTransformer extends AbstractValueTransformer<String> {

    @Override
    public String convert(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof char[]) {
            return new String((char[]) obj);
        }
        return String.valueOf(obj);
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }
}
