package com.melvitix.pe.core;

import com.melvitix.pe.trsflow.TrsFlowContext;
import com.melvitix.pe.trsflow.TrsFlowManager;

import java.util.Map;

/**
 * A channel context for the engine tests: one request over a session kept in a map (the user lives
 * there under _USER, as the channels keep it), transaction flows opened through a TrsFlowManager.
 */
public class SessionTestContext extends AbstractContext implements TransactionConfigAware,
		SessionUpdatableContext {

	private final Map session;
	private final TrsFlowManager trsFlowManager;
	private TransactionConfig transactionConfig;

	public SessionTestContext(String transactionId, Map data, Map session, TrsFlowManager trsFlowManager) {
		super(transactionId, data);
		this.session = session;
		this.trsFlowManager = trsFlowManager;
	}

	public ClientInfo getClientInfo() {
		return new ClientInfoImpl("TEST", "127.0.0.1", "PE");
	}

	public TransactionConfig getTransactionConfig() {
		return transactionConfig;
	}

	public void setTransactionConfig(TransactionConfig config) {
		this.transactionConfig = config;
	}

	public Object getSessionAttribute(String key) {
		return session.get(key);
	}

	public void setSessionAttribute(String name, Object value) {
		session.put(name, value);
	}

	public void removeSessionAttribute(String name) {
		session.remove(name);
	}

	public void setRequestAttribute(String name, Object value) {
	}

	public Object getRequestAttribute(String key) {
		return null;
	}

	public String getSessionId() {
		return "S" + System.identityHashCode(session);
	}

	public User getUser() {
		return (User) session.get("_USER");
	}

	public void setUser(User user) {
		session.put("_USER", user);
	}

	public TrsFlowContext beginTrsFlow() {
		setTrsFlowContext(trsFlowManager.beginFlow());
		return getTrsFlowContext();
	}

	public void endTrsFlow() {
		if (getTrsFlowContext() != null) {
			trsFlowManager.endFlow(getTrsFlowContext().getTrsFlowId());
		}
		setTrsFlowContext(null);
	}
}
