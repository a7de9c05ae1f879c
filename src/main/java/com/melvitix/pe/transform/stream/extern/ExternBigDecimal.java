/*
 * Makes ExternNumber rebuild values as BigDecimal from their string form.
 */
package com.melvitix.pe.transform.stream.extern;

import java.math.BigDecimal;

public class ExternBigDecimal extends ExternNumber{
	
	protected Number createNumber(String value){
		return new BigDecimal(value);
	}
}
