package com.melvitix.pe.transform.stream;

/**
 * <p>Description: 那些将 byte 对象的值以着科学计数法的方式来解释的转换器(字段)，
 * 都可以实现这个接口，这样就可以知道科学计数法的 decimal Point .</p>
 */

public interface Amount {
	/**
	 * Position of the decimal point used when reading this field's value.
	 */
	public int getDecimal();
}
