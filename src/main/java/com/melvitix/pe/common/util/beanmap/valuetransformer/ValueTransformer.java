package com.melvitix.pe.common.util.beanmap.valuetransformer;

/**
 * 值转换器.
 *
 * @param <T> 值类型
 */
public interface ValueTransformer<T> {
    /**
     * 将对象转换为指定类型值.
     *
     * @param obj 转换对象
     * @return 转换结果
     */
    T convert(Object obj);
    /**
     * 获取转换类型.
     *
     * @return 当前转换的类型
     */
    Class<T> getType();
}
