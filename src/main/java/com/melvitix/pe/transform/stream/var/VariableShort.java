/*
 * Variable-length short-integer field whose conversion is delegated to a ShortTransformer,
 * installed as the inner field at construction.
 */
package com.melvitix.pe.transform.stream.var;

import com.melvitix.pe.transform.stream.field.ShortTransformer;

/**
 * 变长字段报文单元。
 * 
 * 该报文单元主要对应于变长的短整型字段
 * 
 * @see VariableObject
 */
public class VariableShort extends VariableObject {

    private ShortTransformer shortTransformer = new ShortTransformer();

    public VariableShort() {
        setField(shortTransformer);
    }

}
