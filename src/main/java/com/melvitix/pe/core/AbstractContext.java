package com.melvitix.pe.core;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;

import com.melvitix.pe.trsflow.TrsFlowContext;
import com.melvitix.pe.trsflow.TrsFlowContextImpl;
import com.melvitix.pe.validation.convert.Converters;

/**
 * Keeps the data map, user, state, timestamp and transaction flow that every context shares;
 * subclasses supply the client, session and request.
 */
public abstract class AbstractContext implements Context {

	private String transactionId;
	private User user;
	private Map dataMap = new HashMap();
	private Object variable;
	private int state;
	/**
	 * Set when the context is made; LoggingInterceptor builds its ids from it.
	 */
	private Timestamp timestamp = new Timestamp(System.currentTimeMillis());
	private TrsFlowContext trsFlowContext;
	private ApplicationContext applicationContext;

	public AbstractContext(String transactionId) {
		this.transactionId = transactionId;
	}

	public AbstractContext(String transactionId, Map dataMap) {
		this(transactionId);
		setDataMap(dataMap);
	}

	public abstract ClientInfo getClientInfo();

	public abstract TransactionConfig getTransactionConfig();

	public abstract Object getSessionAttribute(String key);

	public abstract Object getRequestAttribute(String key);

	public abstract String getSessionId();

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * The user's locale, else the client's, else the default one.
	 */
	public Locale getLocale() {
		if (user != null && user.getLocale() != null)
			return user.getLocale();
		ClientInfo client = getClientInfo();
		if (client != null && client.getLocale() != null)
			return client.getLocale();
		return Locale.getDefault();
	}

	public Object getData(String key) {
		return dataMap.get(key);
	}

	public String getString(String dataId) {
		return (String) convert(getData(dataId), String.class);
	}

	public Integer getInteger(String dataId) {
		return (Integer) convert(getData(dataId), Integer.class);
	}

	public BigDecimal getBigDecimal(String dataId) {
		return (BigDecimal) convert(getData(dataId), BigDecimal.class);
	}

	public Long getLong(String dataId) {
		return (Long) convert(getData(dataId), Long.class);
	}

	public Boolean getBoolean(String dataId) {
		return (Boolean) convert(getData(dataId), Boolean.class);
	}

	public String[] getStringArray(String dataId) {
		return (String[]) getObjectArray(dataId, String.class);
	}

	/**
	 * A single value, an array or a collection, each element converted to the type.
	 */
	public Object[] getObjectArray(String dataId, Class type) {
		Object value = getData(dataId);
		if (value == null)
			return null;
		Object[] values;
		if (value instanceof Collection)
			values = ((Collection) value).toArray();
		else if (value.getClass().isArray())
			values = toObjects(value);
		else
			values = new Object[] { value };
		Object[] result = (Object[]) Array.newInstance(type, values.length);
		for (int i = 0; i < values.length; i++)
			result[i] = convert(values[i], type);
		return result;
	}

	private static Object[] toObjects(Object array) {
		Object[] values = new Object[Array.getLength(array)];
		for (int i = 0; i < values.length; i++)
			values[i] = Array.get(array, i);
		return values;
	}

	private static Object convert(Object value, Class type) {
		if (value == null || type.isInstance(value))
			return value;
		if (value.getClass().isArray() && Array.getLength(value) > 0)
			value = Array.get(value, 0);
		if (type == String.class)
			return value.toString();
		return Converters.convert(type, value.toString());
	}

	/**
	 * A null value removes the entry.
	 */
	public void setData(String key, Object value) {
		if (value == null)
			dataMap.remove(key);
		else
			dataMap.put(key, value);
	}

	public Map getDataMap() {
		return dataMap;
	}

	/**
	 * Merges the map into the context's data; a null map changes nothing.
	 */
	public void setDataMap(Map data) {
		if (data != null)
			dataMap.putAll(data);
	}

	public void setVariable(Object value) {
		this.variable = value;
	}

	public Object getVariable() {
		return variable;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public TrsFlowContext getTrsFlowContext() {
		return trsFlowContext;
	}

	public void setTrsFlowContext(TrsFlowContext trsFlowContext) {
		this.trsFlowContext = trsFlowContext;
	}

	public TrsFlowContext beginTrsFlow() {
		trsFlowContext = new TrsFlowContextImpl();
		return trsFlowContext;
	}

	public void endTrsFlow() {
		if (trsFlowContext != null)
			trsFlowContext.clear();
		trsFlowContext = null;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	/**
	 * The transaction's own context resolves messages, else the one set here.
	 */
	public MessageSource getMessageSource() {
		TransactionConfig config = getTransactionConfig();
		if (config != null && config.getApplicationContext() != null)
			return config.getApplicationContext();
		return applicationContext;
	}
}
