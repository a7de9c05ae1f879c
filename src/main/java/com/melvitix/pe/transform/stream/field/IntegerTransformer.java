/*
 * Returns parsed values as Integer, keeping only the long's low 32 bits.
 */
package com.melvitix.pe.transform.stream.field;

public class IntegerTransformer extends NumberTransformer {

	@Override
	protected Number toNumber(long l) {
		return new Integer((int)l);
	}
}
