/*
 * Declares expression evaluation against a bean: plain evaluation, evaluation with extra context
 * variables, and assignment through an expression.
 */
package com.melvitix.pe.validation.rule;

import java.util.Map;

/**
 * 表达式接口定义
 */
public interface Expr {
	/**
	 * 对一个表达式求值
	 */
	public Object execute(String s, Object bean);
	public Object getValue(String s, Map context, Object bean);
	public void setValue(String s,Object bean,Object value);
}
