/*
 * Decides whether a JSTL conditional body is shown by running a named rule against the request's
 * processing Context. The rule is looked up first in a RuleCheckPool from the request-level
 * application context, which must define one, and then in an optional shared pool from the
 * servlet-level context. An unknown rule id yields false.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.channel.http.Constants;
import com.melvitix.pe.core.Context;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.jstl.core.ConditionalTagSupport;

import org.springframework.context.ApplicationContext;

public class RuleCheckTag extends ConditionalTagSupport {

	@Override
	protected boolean condition() throws JspTagException {
		Object inputData = null;
		Object extraData = null;

		try {

			// The Context is whatever the request holds under "_PEContext"; it is passed to the
			// rule unchanged.
			Context context = (Context) pageContext.getRequest().getAttribute("_PEContext");
			RuleCheckPool preferredPool = null;
			RuleCheckPool sharedPool = null;

			inputData = getInput();
			extraData = getExtra();

			ApplicationContext wc = (ApplicationContext) pageContext.getServletContext().getAttribute(
					Constants.SERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
			// The servlet-level pool is optional and only serves as a fallback.
			if (wc.containsBean("RuleCheckPool")) {
				sharedPool = (RuleCheckPool) wc.getBean("RuleCheckPool");

			}
			wc = (ApplicationContext) pageContext.getRequest().getAttribute(
					Constants.MAINSERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
			// The request-level pool is required; without it the check fails rather than returning
			// false.
			if (wc.containsBean("RuleCheckPool")) {
			} else {
				throw new JspException("pe.pls_define_rulecheck_pool");
			}
			preferredPool = (RuleCheckPool) wc.getBean("RuleCheckPool");

			// The request-level pool wins, so a rule defined in both places resolves to the
			// request-level one.
			RuleCheck rule = preferredPool.getRule(ruleId);
			if (rule == null && sharedPool != null) {
				rule = sharedPool.getRule(ruleId);
			}
			if (rule == null) {
				return false;
			} else {
				// The rule receives the input and extra attributes along with defaultRuleDef, and
				// its result decides whether the body is evaluated.
				return rule.check(context, inputData, extraData, defaultRuleDef);
			}

		} catch (Exception ex) {
			// Every failure, including the missing-pool JspException above, is rethrown as a
			// JspTagException carrying the original exception's text.
			throw new JspTagException("RuleCheck_failed:" + ex.toString());
		}
	}

	public Object getInput() {
		return input;
	}

	public void setInput(Object input) {
		this.input = input;
	}

	private Object input;

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public Object getExtra() {
		return extra;
	}

	public void setExtra(Object extra) {
		this.extra = extra;
	}

	public String getDefaultRuleDef() {
		return defaultRuleDef;
	}

	public void setDefaultRuleDef(String defaultRuleDef) {
		this.defaultRuleDef = defaultRuleDef;
	}

	private String ruleId;

	private Object extra;

	private String defaultRuleDef;

}
