/*
 * Converts values to BigDecimal with NumberUtils.toNumber: null stays null, numbers are converted
 * by value and other objects are parsed from their string form.
 */
package com.melvitix.pe.common.util.beanmap.valuetransformer;

import java.math.BigDecimal;

/**
 * {@link BigDecimal}值转换.
 *
 * <p>用于其他类型转换为{@link BigDecimal}
 */
public class BigDecimalValueTransformer extends AbstractValueTransformer<BigDecimal> {


    @Override
    public BigDecimal convert(Object obj) {
        return NumberUtils.toNumber(obj, BigDecimal.class);
    }

    @Override
    public Class<BigDecimal> getType() {
        return BigDecimal.class;
    }
}
