/*
 * Converts values to Float with NumberUtils.toNumber: null stays null, numbers convert by value
 * and other objects are parsed from text.
 */
package com.melvitix.pe.common.util.beanmap.valuetransformer;

/**
 * {@link Float}转换.
 *
 * <p>用于其他类型转换为{@link Float}
 */
public class FloatValueTransformer extends AbstractValueTransformer<Float> {

    @Override
    public Float convert(Object obj) {
        return NumberUtils.toNumber(obj, Float.class);
    }

    @Override
    public Class<Float> getType() {
        return Float.class;
    }
}
