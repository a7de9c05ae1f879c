package com.melvitix.pe.trsflow;

/**
 * <p>
 * Title: Portal Engine
 * </p>
 * <p>
 * Description: 交易流水号生成器接口
 * </p>
 */

public interface TrsFlowIdGenerator {
	/**
	 * 
	 * @return 下一个交易流水号
	 */
	public String generate();
}
