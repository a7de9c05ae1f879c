/*
 * Variable-length packed-BCD field whose value conversion is delegated to a
 * PackDecimalTransformer, with decimal and signed passed through to it. Unlike VariableBullBCD it
 * overrides neither format nor parse, so its length handling is VariableObject's.
 */
package com.melvitix.pe.transform.stream.var;

import com.melvitix.pe.transform.stream.field.PackDecimalTransformer;

/**
 * 变长字段报文单元。
 * 
 * 该报文单元主要对应于变长的字段，并采用BCD进行压缩。
 * 
 * @see VariableObject
 */
public class VariablePackDecimal extends VariableObject {

    private PackDecimalTransformer packDecimal = new PackDecimalTransformer();

    public VariablePackDecimal() {
        setField(packDecimal);
    }

    public int getDecimal() {
        return packDecimal.getDecimal();
    }

    public void setDecimal(int decimal) {
        packDecimal.setDecimal(decimal);
    }

    public boolean isSigned() {
        return packDecimal.isSigned();
    }

    public void setSigned(boolean signed) {
        packDecimal.setSigned(signed);
    }

}
