/*
 * Lets the caller hand the triggering client's info to an implementer.
 */
package com.melvitix.pe.adapter;

import com.melvitix.pe.core.ClientInfo;

/**
 * 持有触发交易客户端信息的接口
 */
public interface ClientInfoAware {
	void setClientInfo(ClientInfo clientInfo);
}
