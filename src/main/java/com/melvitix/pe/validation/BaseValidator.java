/*
 * Base for validators, holding the priority that StyleValidationCommand sorts by, the short name
 * that selects a validator from style attributes, and a message key used when building a
 * ValidationException.
 */
package com.melvitix.pe.validation;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseValidator implements Validator {
	protected Log logger = LogFactory.getLog(getClass());
	private String defaultMessage = getClass().getName();
	private String messageKey = null;
	private String shortName;
	private int priority;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	/**
	 * Chooses the message in this order: the explicit message, then a non-blank messageKey, then
	 * the class name as the default.
	 */
	protected ValidationException error(String message, Object[] args) {
		if (message == null) {
			String msgKey = getMessageKey();
			if (msgKey == null || msgKey.trim().length() == 0)
				msgKey = defaultMessage;
			return new ValidationException(msgKey, args);
		} else {
			return new ValidationException(message, args);
		}
	}

	public void setMessageKey(String key) {
		this.messageKey = key;
	}

	public String getMessageKey() {
		return this.messageKey;
	}

	/**
	 * return the path part of the data name, including the trailing dot.
	 * like aa.bb.param1 => aa.bb.
	 */
	public String getPath(String fieldName) {
		// A name without a dot, such as "param1", gives an empty path.
		int index = fieldName.lastIndexOf('.');
		if (index >= 0)
			return fieldName.substring(0, index + 1);
		else
			return "";
	}

	/**
	 * Get data of fullName from context. this name is ognl format.
	 */
	public Object getDataByFullName(String fullName, Context context) {
		// Evaluates fullName as an OGNL expression against the context's data map, so
		// "aa.bb.param1" reads a nested value.
		Expr expr = new OgnlExpr();
		return expr.getValue(fullName, null, context.getDataMap());
	}
}
