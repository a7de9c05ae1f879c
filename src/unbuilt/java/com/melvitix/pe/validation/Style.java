package com.melvitix.pe.validation;

import com.melvitix.pe.core.Context;

import java.util.Map;

/**
 * Validates one field value and returns the result; failures are thrown, not returned.
 */
public interface Style {
	
	/**
	 * 
	 * @param name  --
	 * @param value  --要校验的字段值
	 * @param setting  --配置的子属性 
	 * @param ctx  --上下文对象
	 * @return  校验失败，抛异常 ValidationException 
	 */
	public Object validate(String name, Object value, Map setting, Context ctx)
			throws ValidationException;

}
