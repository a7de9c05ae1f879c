/*
 * Evaluates OGNL expressions and assigns through them, parsing each distinct expression string
 * only once and caching the parsed tree in a static map shared by all instances. Each call builds
 * a fresh default OGNL context, so no variables carry over from one call to the next; getValue
 * copies the caller's map entries into that context.
 */
package com.melvitix.pe.validation.rule;

import java.util.HashMap;
import java.util.Map;

import ognl.Ognl;
import ognl.OgnlException;

/**
 * Ognl表达式实现
 */
public class OgnlExpr implements Expr {
	/**
	 * Access is guarded by synchronizing on the map itself; entries are only ever added, so the
	 * map grows with each distinct expression string.
	 */
	private static Map exprs = new HashMap();

	/**
	 * 返回ognl表达式预解析后的对象, 解析结果会被缓存.
	 * 
	 * @param expr
	 */
	public Object getExpress(String expr) {
		synchronized (exprs) {
			try {
				Object cached = exprs.get(expr);
				if (cached == null) {
					cached = Ognl.parseExpression(expr);
					exprs.put(expr, cached);
				}
				return cached;
			} catch (OgnlException e) {
				// Parse errors surface as an ExprException that names the expression; evaluation
				// errors get the generic message from wrapper.
				throw new ExprException("invalid ognl expression:" + expr, e);
			}
		}
	}

	public Object execute(String express, Object arg) {
		Map context = Ognl.createDefaultContext(null);

		try {
			return Ognl.getValue(getExpress(express), context, arg);
		} catch (OgnlException e) {
			throw wrapper(e);
		}
	}

	public void setValue(String express, Object root, Object value) {
		Map context = Ognl.createDefaultContext(null);
		try {
			Ognl.setValue(getExpress(express), context, root, value);
		} catch (OgnlException e) {
			throw wrapper(e);
		}
	}

	public Object getValue(String express, Map context, Object arg) {
		Map defaultContext = Ognl.createDefaultContext(null);
		// Copying leaves the caller's map unchanged; expressions read its entries as #name
		// variables.
		if (context != null)
			defaultContext.putAll(context);

		try {
			return Ognl.getValue(getExpress(express), defaultContext, arg);
		} catch (OgnlException e) {
			throw wrapper(e);
		}
	}

	private ExprException wrapper(OgnlException e) {
		return new ExprException("express calculate error.", e);
	}

}
