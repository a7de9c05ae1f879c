/*
 * Copies context details into the SLF4J MDC before a chain runs and clears it afterwards, so log
 * lines carry user, session, transaction and chosen data fields. Because MDC state is held per
 * thread, preChain and postChain must bracket each run on the same thread. Static state records
 * whether MDC loaded, the local host name and a shared counter.
 */
package com.melvitix.pe.core;

import com.melvitix.pe.common.util.CsiiUtils;

import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.MDC;

/**
 * Description： 用于设置Context中的一些常用字段到日志信息的跟踪表
 */
public class LoggingInterceptor {

	/**
	 * Shared by all instances and changed only inside nextTransactionCount under the class lock.
	 */
	private static int transactionCounter = 0;

	static boolean hasSlf4j = false;

	private static String ip;

	private Properties loggingFields = null;

	static {
		// If the class lookup throws, hasSlf4j stays false and every MDC call in this class is
		// skipped.
		try {
			Class.forName("org.slf4j.MDC");
			hasSlf4j = true;
			ip = getIp();
		} catch (Exception e) {
		}
	}

	public void setLoggingFields(String fieldsProperties) {
		// Splits on newlines, carriage returns, commas and the | character; for example
		// "amount=amt, acct" maps amount to amt and acct to itself.
		String[] fields = fieldsProperties.split("[\\n|\\r|,]");
		Properties p = new Properties();
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i].trim();
			if (field.length() > 0) {
				int x = field.indexOf('=');
				if (x == -1) {
					// no explicit MDC key: log under the field's own name
					p.setProperty(field, field);
				} else {
					p.setProperty(field.substring(0, x).trim(), field.substring(x + 1).trim());
				}
			}
		}
		// An input with no usable fields leaves the previous mapping in place.
		if (p.size() > 0) {
			loggingFields = p;
		}
	}

	private String sessionIdOf(Context context) {
		try {
			return context.getSessionId();
		} catch (Throwable e) {
			return null;
		}
	}

	public void preChain(Context context) throws PeException {
		if (hasSlf4j) {
			User user = context.getUser();
			if (user != null) {
				MDC.put("userId", user.getUniqueId());
			}
			MDC.put("sessionId", sessionIdOf(context));
			MDC.put("transName", context.getTransactionId());
			MDC.put("transId", buildTransId(context));
			// Data fields are copied only when a transaction config is present, and null values
			// are skipped.
			if (loggingFields != null && context.getTransactionConfig() != null) {
				Enumeration en = loggingFields.propertyNames();
				while (en.hasMoreElements()) {
					String key = (String) en.nextElement();
					String mdcKey = loggingFields.getProperty(key);
					Object value = context.getData(key);
					if (value != null) {
						if (mdcKey == null) {
							MDC.put(key, value.toString());
						} else {
							MDC.put(mdcKey, value.toString());
						}
					}
				}
			}
		}
	}

	public void postChain(Context context) {
		cleanUp();
	}

	private String buildTransId(Context context) {
		// For example host web1, timestamp 1700000000000 and count 42 give web1#1700000000000#42.
		return new StringBuffer(String.valueOf(ip)).append("#").append(context.getTimestamp().getTime()).append("#").append(nextTransactionCount()).toString();
	}

	private static synchronized int nextTransactionCount() {
		transactionCounter++;
		return transactionCounter;
	}

	public static void cleanUp() {
		if (hasSlf4j) {
			MDC.clear();
		}
	}

	public static String getIp() {
		return CsiiUtils.getLocalHostName();
	}
}
