/*
 * Converts values to Double with NumberUtils.toNumber: null stays null, numbers convert by value
 * and other objects are parsed from text.
 */
package com.melvitix.pe.common.util.beanmap.valuetransformer;

/**
 * {@link Double}转换.
 *
 * <p>用于其他类型转换为{@link Double}
 */
public class DoubleValueTransformer extends AbstractValueTransformer<Double> {

    @Override
    public Double convert(Object obj) {
        return NumberUtils.toNumber(obj, Double.class);
    }

    @Override
    public Class<Double> getType() {
        return Double.class;
    }
}
