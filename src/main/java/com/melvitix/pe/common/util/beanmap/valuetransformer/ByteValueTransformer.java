/*
 * Converts values to Byte with NumberUtils.toNumber, where null stays null and numbers outside
 * -128 to 127 raise an exception instead of wrapping.
 */
package com.melvitix.pe.common.util.beanmap.valuetransformer;

/**
 * {@link Byte}转换.
 *
 * <p>用于其他类型转换为{@link Byte}
 */
public class ByteValueTransformer extends AbstractValueTransformer<Byte> {

    @Override
    public Byte convert(Object obj) {
        return NumberUtils.toNumber(obj, Byte.class);
    }

    @Override
    public Class<Byte> getType() {
        return Byte.class;
    }
}
