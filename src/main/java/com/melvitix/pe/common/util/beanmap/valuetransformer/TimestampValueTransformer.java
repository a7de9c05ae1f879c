/*
 * Converts values to java.sql.Timestamp by handing each call to DateUtils.toTimestamp, with
 * Timestamp as the fixed target type.
 */
package com.melvitix.pe.common.util.beanmap.valuetransformer;

import java.sql.Timestamp;

/**
 * {@link Timestamp}值转换.
 */
public class TimestampValueTransformer extends AbstractValueTransformer<Timestamp> {

    @Override
    public Timestamp convert(Object obj) {
        return DateUtils.toTimestamp(obj);
    }

    @Override
    public Class<Timestamp> getType() {
        return Timestamp.class;
    }
}
