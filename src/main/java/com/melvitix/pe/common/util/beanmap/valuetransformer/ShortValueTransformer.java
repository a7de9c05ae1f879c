/*
 * Converts values to Short with NumberUtils.toNumber, where null stays null and numbers outside
 * the short range raise an exception.
 */
package com.melvitix.pe.common.util.beanmap.valuetransformer;

/**
 * {@link Short}转换.
 *
 * <p>用于其他类型转换为{@link Short}
 */
public class ShortValueTransformer extends AbstractValueTransformer<Short> {

    @Override
    public Short convert(Object obj) {
        return NumberUtils.toNumber(obj, Short.class);
    }

    @Override
    public Class<Short> getType() {
        return Short.class;
    }
}
