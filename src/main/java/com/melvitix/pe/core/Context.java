package com.melvitix.pe.core;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;

import com.melvitix.pe.trsflow.TrsFlowContext;

/**
 * The state of one transaction run: its id, user, client, request data and results.
 */
public interface Context {

	public String getTransactionId();

	public void setTransactionId(String transactionId);

	public User getUser();

	public void setUser(User user);

	public ClientInfo getClientInfo();

	public Locale getLocale();

	public TransactionConfig getTransactionConfig();

	public Object getSessionAttribute(String key);

	public String getSessionId();

	public Object getRequestAttribute(String key);

	public Object getData(String key);

	public String getString(String dataId);

	public Integer getInteger(String dataId);

	public BigDecimal getBigDecimal(String dataId);

	public Long getLong(String dataId);

	public Boolean getBoolean(String dataId);

	public String[] getStringArray(String dataId);

	public Object[] getObjectArray(String dataId, Class type);

	public void setData(String key, Object value);

	public Map getDataMap();

	public void setDataMap(Map data);

	public void setVariable(Object value);

	public Object getVariable();

	public int getState();

	public void setState(int state);

	public Timestamp getTimestamp();

	public TrsFlowContext getTrsFlowContext();

	public TrsFlowContext beginTrsFlow();

	public void endTrsFlow();

	public void setTrsFlowContext(TrsFlowContext trsFlowContext);

	public ApplicationContext getApplicationContext();

	public void setApplicationContext(ApplicationContext context);

	public MessageSource getMessageSource();
}
