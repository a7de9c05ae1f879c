package com.melvitix.pe.trsflow;

/**
 * <p>
 * Title: Portal Engine
 * </p>
 * <p>
 * Description: 交易流水号管理器
 * </p>
 */
public interface TrsFlowIdManager {
	/**
	 * Pairs with restore, which returns the id for the same obj.
	 */
	public void store(Object obj, TrsFlowContext trsFlowContext);
	/**
	 * 
	 * @param obj
	 * @return id
	 */
	public String restore(Object obj);
}
