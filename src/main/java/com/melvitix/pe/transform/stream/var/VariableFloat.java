/*
 * Variable-length floating-point field whose conversion is delegated to a FloatTransformer,
 * installed as the inner field at construction.
 */
package com.melvitix.pe.transform.stream.var;

import com.melvitix.pe.transform.stream.field.FloatTransformer;

/**
 * 变长字段报文单元。
 * 
 * 该报文单元主要对应于变长的浮点型字段
 * 
 * @see VariableObject
 */
public class VariableFloat extends VariableObject {

    private FloatTransformer floatTransformer = new FloatTransformer();

    public VariableFloat() {
        setField(floatTransformer);
    }

}
