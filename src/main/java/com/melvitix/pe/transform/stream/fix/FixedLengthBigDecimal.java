/*
 * A fixed-length field whose conversion is done by a BigDecimalTransformer set in the constructor,
 * while the fixed-length parent pads, cuts or reads the bytes.
 */
package com.melvitix.pe.transform.stream.fix;

import com.melvitix.pe.transform.stream.field.BigDecimalTransformer;

public class FixedLengthBigDecimal extends FixedLengthObject {

    private BigDecimalTransformer bigDecimalTransformer;

    public FixedLengthBigDecimal() {
        bigDecimalTransformer = new BigDecimalTransformer();
        setField(bigDecimalTransformer);
    }


}
