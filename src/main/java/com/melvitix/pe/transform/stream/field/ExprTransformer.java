/*
 * Evaluates an OGNL expression instead of reading or writing field bytes. format evaluates it with
 * the accessor map and stores a non-null result there under the field name, always returning an
 * empty byte array. parse evaluates it against the map given to setCurrentContext on the same
 * thread, and can translate the result through a mapping.
 */
package com.melvitix.pe.transform.stream.field;

import com.melvitix.pe.transform.CurrentContextAware;
import com.melvitix.pe.transform.ReverseInnerProperties;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.util.Map;

public class ExprTransformer extends Field implements CurrentContextAware {

	/**
	 * Holds one context per thread, so a shared instance can serve several threads, each with its
	 * own current context.
	 */
	private ThreadLocal contextHolder = new ThreadLocal();

	private String expr;

	private Map mapping;

	public Map getCurrentContext() {
		return (Map) contextHolder.get();
	}

	public void setCurrentContext(Map context) {

		contextHolder.set(context);
	}

	public Object format(Object context, Map accessor)
			throws TransformException {
		try {
			Expr exprInstance = new OgnlExpr();
			Object o = exprInstance.getValue(expr, accessor, context);
			if (o == null) {
				return new byte[] {};
			} else {
				accessor.put(getName(), o);
				return new byte[] {};
			}
		} catch (Exception e) {
			throw new TransformException(getClass().getName()
					+ ".format error: " + getName(), e);
		}
	}

	public Object parse(Object context, Map accessor)
			throws TransformException {

		Map simpleContext = getCurrentContext();

		Expr exprInstance = new OgnlExpr();
		// Both arguments are the thread's current context, which is null unless setCurrentContext
		// was called on this thread first.
		Object ret = exprInstance
				.getValue(expr, simpleContext, simpleContext);
		if (mapping == null || ret == null) {
			return ret;
		} else {
			String retStr = ret.toString();
			String mapped = (String) mapping.get(retStr);
			if (mapped == null) {
				// An unmapped result falls back to the "@@@" entry and then to its own text, so a
				// mapped parse returns a String.
				mapped = (String) mapping.get("@@@");
			}
			return mapped == null ? retStr : mapped;
		}
	}
	
	public void setMapping(String mapping){
		this.mapping = new ReverseInnerProperties(mapping);
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}
}
