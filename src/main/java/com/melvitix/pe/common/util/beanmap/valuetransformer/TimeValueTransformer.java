/*
 * Converts values to java.sql.Time by handing each call to DateUtils.toTime, with Time as the
 * fixed target type.
 */
package com.melvitix.pe.common.util.beanmap.valuetransformer;

import java.sql.Time;

/**
 * {@link Time}值转换.
 */
public class TimeValueTransformer extends AbstractValueTransformer<Time> {

    @Override
    public Time convert(Object obj) {
        return DateUtils.toTime(obj);
    }

    @Override
    public Class<Time> getType() {
        return Time.class;
    }
}
