package com.melvitix.pe.common.util.beanmap.valuetransformer;

import java.util.Date;

/**
 * {@link java.sql.Date}值转换.
 */
public class SqlDateValueTransformer extends AbstractValueTransformer<java.sql.Date> {

    @Override
    public java.sql.Date convert(Object obj) {
        if (obj instanceof java.sql.Date) {
            return (java.sql.Date) obj;
        }
        Date d = DateUtils.toDate(obj);
        return d == null ? null : new java.sql.Date(d.getTime());
    }

    @Override
    public Class<java.sql.Date> getType() {
        return java.sql.Date.class;
    }
}
