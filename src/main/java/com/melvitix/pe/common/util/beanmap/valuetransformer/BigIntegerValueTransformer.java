/*
 * Converts values to BigInteger with NumberUtils.toNumber: null stays null, Number instances are
 * converted by value, and other objects are parsed from String.valueOf.
 */
package com.melvitix.pe.common.util.beanmap.valuetransformer;

import java.math.BigInteger;

/**
 * {@link BigInteger}转换.
 *
 * <p>用于其他类型转换为{@link BigInteger}
 */
public class BigIntegerValueTransformer extends AbstractValueTransformer<BigInteger> {

    @Override
    public BigInteger convert(Object obj) {
        return NumberUtils.toNumber(obj, BigInteger.class);
    }

    @Override
    public Class<BigInteger> getType() {
        return BigInteger.class;
    }
}
