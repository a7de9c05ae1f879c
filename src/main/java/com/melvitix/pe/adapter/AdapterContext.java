/*
 * Context for one RPC transaction. The id and data map go to AbstractContext, and the transaction
 * config and client info are injected afterwards through the two Aware setters. An RPC call has no
 * session or request, so those lookups return null.
 */
package com.melvitix.pe.adapter;

import com.melvitix.pe.core.AbstractContext;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.core.TransactionConfigAware;

import java.util.Map;

/**
 * RPC上下文
 */
public class AdapterContext extends AbstractContext implements TransactionConfigAware, ClientInfoAware {
	private TransactionConfig transactionConfig;
	private ClientInfo clientInfo;

	/**
	 * Both injected fields stay null until their setters run.
	 */
	public AdapterContext(String transactionId, Map dataMap) {
		super(transactionId, dataMap);

	}

	public ClientInfo getClientInfo() {
		return clientInfo;
	}

	public TransactionConfig getTransactionConfig() {
		return transactionConfig;
	}

	public Object getSessionAttribute(String name) {
		return null;
	}

	public String getSessionId() {
		return null;
	}

	public Object getRequestAttribute(String name) {
		return null;
	}

	public void setTransactionConfig(TransactionConfig transactionConfig) {
		this.transactionConfig = transactionConfig;
	}

	public void setClientInfo(ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}
}
