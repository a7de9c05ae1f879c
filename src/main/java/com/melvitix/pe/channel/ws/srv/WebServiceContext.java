package com.melvitix.pe.channel.ws.srv;

import com.melvitix.pe.core.AbstractContext;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.core.TransactionConfigAware;

import java.util.Map;

/**
 * Context of one SOAP request: the transaction id and the unmarshalled request data. There is no
 * client, session or request attribute, so those getters return null.
 */
public class WebServiceContext extends AbstractContext implements TransactionConfigAware {

	private TransactionConfig transactionConfig;

	public WebServiceContext(String transactionId, Map dataMap) {
		super(transactionId, dataMap);
	}

	public void setTransactionConfig(TransactionConfig transactionConfig) {
		this.transactionConfig = transactionConfig;
	}

	public TransactionConfig getTransactionConfig() {
		return transactionConfig;
	}

	public ClientInfo getClientInfo() {
		return null;
	}

	public Object getSessionAttribute(String key) {
		return null;
	}

	public Object getRequestAttribute(String key) {
		return null;
	}

	public String getSessionId() {
		return null;
	}
}
