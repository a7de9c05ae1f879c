/*
 * A fixed-length timestamp field: the constructor registers a private TimestampTransformer via
 * setField, and the pattern getter and setter forward straight to it.
 */
package com.melvitix.pe.transform.stream.fix;

import com.melvitix.pe.transform.stream.field.TimestampTransformer;

/**
 * 定长的时间戳。
 */
public class FixedLengthTimestamp extends FixedLengthObject {
	
	private TimestampTransformer timestampTransformer = new TimestampTransformer();

	/**
	 * 构造函数。
	 */
	public FixedLengthTimestamp() {
		setField(timestampTransformer);
	}
	
	public String getPattern() {
		return timestampTransformer.getPattern();
	}
	
	public void setPattern(String timestampPattern) {
		timestampTransformer.setPattern(timestampPattern);
	}
	
	
}
