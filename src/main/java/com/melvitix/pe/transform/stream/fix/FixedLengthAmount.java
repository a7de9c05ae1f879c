/*
 * A fixed-length amount field: an AmountTransformer created in the constructor converts the value,
 * and the fixed-length parent pads or cuts its bytes to the field length. The decimal, signed and
 * withDelimeter settings are read from and written to that transformer.
 */
package com.melvitix.pe.transform.stream.fix;

import com.melvitix.pe.transform.stream.field.AmountTransformer;

public class FixedLengthAmount extends FixedLengthObject {

    private AmountTransformer amountTransformer;

    public FixedLengthAmount() {
        amountTransformer = new AmountTransformer();
        setField(amountTransformer);
    }

    public int getDecimal() {
        return amountTransformer.getDecimal();
    }

    public void setDecimal(int decimal) {
        amountTransformer.setDecimal(decimal);
    }

    public boolean isSigned() {
        return amountTransformer.isSigned();
    }

    public void setSigned(boolean signed) {
        amountTransformer.setSigned(signed);
    }


    public boolean isWithDelimeter() {
        return amountTransformer.isWithDelimeter();
    }

    public void setWithDelimeter(boolean withDelimeter) {
        amountTransformer.setWithDelimeter(withDelimeter);
    }


    /**
     * Each attribute is left out at the value this method treats as its default: length 0, decimal
     * 2, false for the booleans, and a filling that is null or "0".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("<fixAmount");
        if (getName() != null)
            sb.append(" name=\"").append(getName()).append("\"");
        if (getLength() != 0)
            sb.append(" length=\"").append(getLength()).append("\"");
        if (getDecimal() != 2)
            sb.append(" decimal=\"").append(getDecimal()).append("\"");
        if (isWithDelimeter())
            sb.append(" withDelimeter=\"").append(isWithDelimeter()).append("\"");
        if (isSigned())
            sb.append(" signed=\"").append(isSigned()).append("\"");

        if (getFilling() != null && !getFilling().equals("0"))
            sb.append(" filling=\"").append(getFilling()).append("\"");
        if (getDefaultValue() != null)
            sb.append(" defaultValue=\"").append(getDefaultValue()).append("\"");
        sb.append("/>");
        return sb.toString();
    }

    public String[] getAttributes() {
        // These are the attribute names toString can emit.
        return new String[]{"name", "length", "decimal", "withDelimeter", "filling", "signed", "defaultValue"};
    }
}
