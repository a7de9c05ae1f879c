/*
 * Variable-length field whose value conversion is delegated to a BigDecimalTransformer, installed
 * as the inner field at construction.
 */
package com.melvitix.pe.transform.stream.var;

import com.melvitix.pe.transform.stream.field.BigDecimalTransformer;

/**
 * 变长字段报文单元。
 * 
 * 该报文单元主要对应于变长的BigDecimal字段。
 * 
 * @see VariableObject
 */
public class VariableBigDecimal extends VariableObject {

    private BigDecimalTransformer bigDecimal = new BigDecimalTransformer();

    public VariableBigDecimal() {
        setField(bigDecimal);
    }
}
