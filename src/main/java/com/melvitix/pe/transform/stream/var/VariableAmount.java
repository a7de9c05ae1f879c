/*
 * Variable-length amount field that delegates value conversion to one AmountTransformer, installed
 * as the inner field in the constructor. The decimal, signed and delimiter settings are stored on
 * that transformer, not here, so the getters report its current values.
 */
package com.melvitix.pe.transform.stream.var;

import com.melvitix.pe.transform.stream.Amount;
import com.melvitix.pe.transform.stream.field.AmountTransformer;

/**
 * 变长字段报文单元。
 * 
 * 该报文单元主要对应于变长的金额字段。
 * 
 * @see VariableObject
 */
public class VariableAmount extends VariableObject implements Amount {

    private AmountTransformer amount = new AmountTransformer();

    public VariableAmount() {
        setField(amount);
    }

    @Override
    public int getDecimal() {
        return amount.getDecimal();
    }

    public void setDecimal(int decimal) {
        amount.setDecimal(decimal);
    }

    public boolean isSigned() {
        return amount.isSigned();
    }

    public void setSigned(boolean signed) {
        amount.setSigned(signed);
    }

    public boolean isWithDelimeter() {
        return amount.isWithDelimeter();
    }

    public void setWithDelimeter(boolean withDelimeter) {
        amount.setWithDelimeter(withDelimeter);
    }
}
