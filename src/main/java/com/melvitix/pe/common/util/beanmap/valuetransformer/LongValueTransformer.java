/*
 * Converts values to Long with NumberUtils.toNumber: null stays null and non-numbers are parsed
 * from their string form.
 */
package com.melvitix.pe.common.util.beanmap.valuetransformer;

/**
 * long类{@link ValueTransformer}.
 */
public class LongValueTransformer extends AbstractValueTransformer<Long> {

    @Override
    public Long convert(Object obj) {
        return NumberUtils.toNumber(obj, Long.class);
    }

    @Override
    public Class<Long> getType() {
        return Long.class;
    }
}
