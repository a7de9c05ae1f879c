/*
 * Makes ExternNumber rebuild values as BigInteger from their string form.
 */
package com.melvitix.pe.transform.stream.extern;

import java.math.BigInteger;

public class ExternBigInteger extends ExternNumber {
	
	protected Number createNumber(String value){
		return new BigInteger(value);
	}
}
