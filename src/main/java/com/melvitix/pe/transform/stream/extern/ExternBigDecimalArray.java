/*
 * Makes ExternalizableArray allocate BigDecimal arrays of the requested length.
 */
package com.melvitix.pe.transform.stream.extern;

import java.math.BigDecimal;

public class ExternBigDecimalArray extends ExternalizableArray {
	protected Object createArray(int length){
		return new BigDecimal[length];
	}
}
