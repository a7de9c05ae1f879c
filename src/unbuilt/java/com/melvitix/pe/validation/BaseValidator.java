/*
 * Shared base for validators: builds a ValidationException from a message key with fallbacks, cuts
 * a dotted field name down to its path prefix, and reads a value by full name from the context
 * data map through an OGNL expression.
 */
package com.melvitix.pe.validation;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.rule.OgnlExpr;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseValidator implements Validator {

	protected Log logger = LogFactory.getLog(getClass());
	private String className = getClass().getName();//default
	private String messageKey = null;
	
	/**
	 * The key is the argument, else the configured key, else the class name; a null argument with
	 * no configured key gives the subclass's name.
	 */
	protected ValidationException error(String msgKey, Object[] args){
		if(msgKey==null){
			msgKey = getMessageKey();
			if(msgKey==null || msgKey.trim().length()==0){
				msgKey = className;
			}
			return new ValidationException(msgKey, args);
		}else{
			return new ValidationException(msgKey, args);
		}
	}
	
	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	public String getMessageKey() {
		return messageKey;
	}

	
	/**
	 * Keeps the trailing dot, so "a.b.c" gives "a.b." and "c" gives "".
	 */
	public String getPath(String name){
		int pos = name.lastIndexOf('.');
		if(pos>=0){
			return name.substring(0, pos+1);
		}else{
			return "";
		}
	}
	
	public Object getDataByFullName(String name, Context ctx){
		return new OgnlExpr().getValue(name, null, ctx.getDataMap());
	}
	
	
	
}
