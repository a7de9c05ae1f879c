package com.melvitix.pe.trsflow;

/**
 * <p>
 * Title: Portal Engine
 * </p>
 * <p>
 * Description: 交易流转管理器接口
 * </p>
 */

public interface TrsFlowManager {

	/**
	 * 创建一个交易上下文
	 * @return	交易上下文对象
	 */
	public TrsFlowContext beginFlow();

	/**
	 * 获得指定ID的交易上下文
	 * @param trsFlowId 交易ID
	 */
	public TrsFlowContext getTrsFlowContext(String trsFlowId);

	/**
	 * 将指定交易由活动转为悬挂
	 * @param trsFlowId 交易上下文ID
	 */
	public void passiveFlow(String trsFlowId);

	/**
	 * 将指定交易由悬挂转为活动
	 * @param trsFlowId 交易上下文ID
	 * @return 交易上下文对象
	 */
	public TrsFlowContext activate(String trsFlowId);

	/**
	 * 结束交易上下文
	 * @param trsFlowId 交易上下文
	 */
	public void endFlow(String trsFlowId);

}
