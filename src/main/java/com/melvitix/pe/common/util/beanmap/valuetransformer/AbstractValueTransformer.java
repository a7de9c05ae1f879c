package com.melvitix.pe.common.util.beanmap.valuetransformer;

/**
 * 值转换器.
 *
 * @param <T> 值类型
 */
public abstract class AbstractValueTransformer<T> implements ValueTransformer<T> {


}
