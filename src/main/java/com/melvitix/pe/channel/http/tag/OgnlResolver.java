package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.channel.http.tag.ext.Loader;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The resolver the tag pools hand out (ListResolverPool, MsgResolverPool, RuleCheckPool,
 * DynamicVariableResolverPool) and the load tag's Loader: it evaluates its OGNL expression with the
 * context's data map as root; the tag's input and extra are the variables #input and #extra, the
 * logged-in user is #user.
 */
public class OgnlResolver implements ListResolver, MsgResolver, RuleCheck, DynamicVariableResolver, Loader {

	private String expression;

	private boolean convert;

	private Object evaluate(Context context, Object input, Object extra) {
		Map variables = new HashMap();
		variables.put("input", input);
		variables.put("extra", extra);
		variables.put("user", context == null ? null : context.getUser());
		return new OgnlExpr().getValue(expression, variables, context == null ? new HashMap() : context.getDataMap());
	}

	public List getList(Context context, Object input, Object extra, String nameSpace) {
		return (List) evaluate(context, input, extra);
	}

	public String getMessage(Context context, Object input, Object extra) {
		Object message = evaluate(context, input, extra);
		return message == null ? null : message.toString();
	}

	public boolean check(Context context, Object input, Object extra, String value) {
		return Boolean.TRUE.equals(evaluate(context, input, extra));
	}

	public Map getVariables(Context ctx, Object input, Object extra) {
		return (Map) evaluate(ctx, input, extra);
	}

	public Object load(Context ctx) {
		return evaluate(ctx, null, null);
	}

	/** The OGNL expression to evaluate. */
	public void setExpression(String expression) {
		this.expression = expression;
	}

	/** For MsgExTag: the message is a resource key to localize. */
	public boolean isConvert() {
		return convert;
	}

	public void setConvert(boolean convert) {
		this.convert = convert;
	}
}
