/*
 * Converts values to java.util.Date by handing every call to DateUtils.toDate, with Date as the
 * fixed target type.
 */
package com.melvitix.pe.common.util.beanmap.valuetransformer;

import java.util.Date;

/**
 * {@link Date}值转换.
 */
public class DateValueTransformer extends AbstractValueTransformer<Date> {

    @Override
    public Date convert(Object obj) {
        return DateUtils.toDate(obj);
    }

    @Override
    public Class<Date> getType() {
        return Date.class;
    }
}
