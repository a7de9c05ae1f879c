package com.melvitix.pe.transform.stream.var;

import com.melvitix.pe.transform.stream.Field;

/**
 * 带类型字段处理接口。
 * 
 * @see InnerTransformer
 */
public interface TypeInnerTransformer extends InnerTransformer {

    /**
     * 设置类型
     * 
     * @param type
     *            字段类型
     */
    void setType(String type);

    /**
     * 设置父字段
     * 
     * @param parent
     *            父字段
     */
    void setParent(Field parent);
}
