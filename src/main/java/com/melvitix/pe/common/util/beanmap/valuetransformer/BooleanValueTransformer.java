/*
 * Converts values to Boolean and never returns null.
 */
package com.melvitix.pe.common.util.beanmap.valuetransformer;

/**
 * {@link Boolean} 类{@link ValueTransformer}.
 */
public class BooleanValueTransformer extends AbstractValueTransformer<Boolean> {

    @Override
    public Boolean convert(Object obj) {
        // A null input maps to false, not null.
        if (obj == null) {
            return false;
        }
        if (obj.getClass() == boolean.class || obj.getClass() == Boolean.class) {
            return (Boolean) obj;
        }
        // Other values are true only when their string form equals "true" ignoring case, so "yes",
        // 1 and "TRUE " all give false.
        return Boolean.parseBoolean(String.valueOf(obj));
    }

    @Override
    public Class<Boolean> getType() {
        return Boolean.class;
    }
}
