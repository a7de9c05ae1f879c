/*
 * Evaluates an expression against a target object for tags. It uses the JSP 2.1 ExpressionFactory
 * when one was detected at class load, and the older JspContext ExpressionEvaluator otherwise. A
 * JspContext target uses its own resolver or ELContext; any other target gets an ELContext from
 * ELFactory.getELContext.
 */
package com.melvitix.pe.channel.http.tag.ext;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.ValueExpression;
import javax.servlet.ServletContext;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.VariableResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ELUtils {
	private static Logger logger = LoggerFactory.getLogger(ELUtils.class);

	/**
	 * Detected once in the static initializer; the result holds for the life of the class.
	 */
	private static boolean expressionFactoryAvailable = isExpressionFactoryAvailable();

	static boolean isExpressionFactoryAvailable() {
		try {
			JspFactory factory = JspFactory.getDefaultFactory();
			if (factory == null
					|| factory.getClass().getMethod("getJspApplicationContext", ServletContext.class) == null) {
				return false;
			}
			logger.info("Found JSP 2.1 ExpressionFactory");
			return true;
		} catch (Throwable ex) {
			logger.warn("Could not obtain JSP 2.1 ExpressionFactory", ex);
			return false;
		}
	}

	static ExpressionFactory getExpressionFactory(ServletContext ctx) {
		return JspFactory.getDefaultFactory().getJspApplicationContext(ctx).getExpressionFactory();
	}

	public static Object get(String expression, Object target, JspContext ctx) {
		return get(expression, Object.class, target, ctx);
	}

	public static Object get(String expression, Class<?> expectedType, Object target, JspContext ctx) {
		// A null target short-circuits to null without any evaluation.
		if (target == null) {
			return null;
		}
		String el = getEL(expression);
		if (!expressionFactoryAvailable)
			try {
				return ctx.getExpressionEvaluator().evaluate(el, expectedType,
						(target instanceof JspContext) ? ((JspContext) target).getVariableResolver()
								: new VariableResolver() {
									ELContext elCtx = ELFactory.getELContext(target, null);

									public Object resolveVariable(String name) throws ELException {
										return elCtx.getELResolver().getValue(elCtx, null, name);
									}
								},

						null

				);
			} catch (ELException e) {
				throw new IllegalStateException(e);
			}
		// This path requires ctx to be a PageContext, because the factory is obtained from its
		// ServletContext.
		ExpressionFactory fac = getExpressionFactory(((PageContext)ctx).getServletContext());
		ELContext cc = (target instanceof JspContext) ? ((JspContext) target).getELContext()
				: ELFactory.getELContext(target, null);
		ValueExpression v = fac.createValueExpression(cc, el, expectedType);
		return v.getValue(cc);

	}


	/**
	 * Wraps bare expressions: "user.name" becomes "${user.name}", while text already containing
	 * "${" or "#{" passes unchanged.
	 */
	static String getEL(String expr) {
		if (expr.indexOf("${") != -1 || expr.indexOf("#{") != -1)
			return expr;
		else
			return new StringBuffer("${").append(expr).append("}").toString();
	}
}
