/*
 * Variable-length floating-point field whose conversion is delegated to a DoubleTransformer,
 * installed as the inner field at construction.
 */
package com.melvitix.pe.transform.stream.var;

import com.melvitix.pe.transform.stream.field.DoubleTransformer;

/**
 * 变长字段报文单元。
 * 
 * 该报文单元主要对应于变长的浮点型字段
 * 
 * @see VariableObject
 */
public class VariableDouble extends VariableObject {

    private DoubleTransformer doubleTransformer = new DoubleTransformer();

    public VariableDouble() {
        setField(doubleTransformer);
    }

}
