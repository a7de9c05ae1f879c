/*
 * Context for one proxied Dubbo call: the base class keeps the transaction id and data map, while
 * caller info and transaction config are attached afterwards through setters.
 */
package com.melvitix.pe.dubbo.adapter;

import com.melvitix.pe.core.AbstractContext;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.core.TransactionConfigAware;

import java.util.Map;

public class DubboContext extends AbstractContext implements TransactionConfigAware
{
	private TransactionConfig transactionConfig;
	private ClientInfo clientInfo;
	public DubboContext(String transactionId, Map dataMap)
	{
		super(transactionId, dataMap);
	}
	@Override
	public ClientInfo getClientInfo()
	{
		return clientInfo;
	}

	@Override
	public TransactionConfig getTransactionConfig()
	{
		return transactionConfig;
	}

	/**
	 * Dubbo calls carry no session or request scope here, so these three lookups return null.
	 */
	@Override
	public Object getSessionAttribute(String name)
	{
		return null;
	}

	@Override
	public String getSessionId()
	{
		return null;
	}

	@Override
	public Object getRequestAttribute(String name)
	{
		return null;
	}

	public void setTransactionConfig(TransactionConfig transactionConfig)
	{
		this.transactionConfig = transactionConfig;
	}

	public void setClientInfo(ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}
}
