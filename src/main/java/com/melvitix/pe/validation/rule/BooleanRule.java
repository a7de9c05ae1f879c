/*
 * Validation rule that evaluates a boolean expression against the request context and raises the
 * rule's error when the result is false.
 */
package com.melvitix.pe.validation.rule;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.AbstractRule;
import com.melvitix.pe.validation.ValidationException;

/**
 * 布尔表达式规则验证.
 */
public class BooleanRule extends AbstractRule {

	private Expr expr = new OgnlExpr();

	private String content;

	public void exec(Context context) throws ValidationException {
		// With OgnlExpr, the data-map entries become expression variables and the Context is the
		// root object; a non-Boolean result throws ClassCastException and a null result throws
		// NullPointerException.
		Boolean ret = (Boolean) expr.getValue(content, context.getDataMap(),
				context);
		if (!ret.booleanValue())
			throw error(new Object[0]);
	}

	public void setExpress(Expr expr) {
		this.expr = expr;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
