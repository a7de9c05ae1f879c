package com.melvitix.pe.trsflow;

import java.util.Map;

/**
 * <p>
 * Title: 核心平台
 * </p>
 * <p>
 * Description: 交易上下文
 * </p>
 */
public interface TrsFlowContext {
	/**
	 * TrsFlowManager looks up, suspends, reactivates and ends a flow by this id.
	 */
	public String getTrsFlowId();
	public long getTimestamp();
	public Object getData(String key);
	public void setData(String key,Object value);
	public Map getDataMap();
	public void setDataMap(Map data);
	public void clear() ;
}
