/*
 * Converts values to Integer with NumberUtils.toNumber, where null stays null and values beyond
 * the int range raise an exception.
 */
package com.melvitix.pe.common.util.beanmap.valuetransformer;

/**
 * int类型{@link ValueTransformer}.
 */
public class IntValueTransformer extends AbstractValueTransformer<Integer> {

    @Override
    public Integer convert(Object obj) {
        return NumberUtils.toNumber(obj, Integer.class);
    }

    @Override
    public Class<Integer> getType() {
        return Integer.class;
    }
}
