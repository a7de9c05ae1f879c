/*
 * Evaluates a configured expression, by default with OgnlExpr, against the event data and the
 * target state's data, and serves both as a transition condition and as an entry action. As a
 * condition, a false result throws a ValidationRuntimeException with the configured message or,
 * when no message is set, returns false. As an entry action, a false result always throws: with
 * the configured message if set, otherwise with "sm.support.cannot_pass_check".
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.Condition;
import com.melvitix.pe.service.automaton.EntryAction;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.validation.ValidationRuntimeException;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.util.HashMap;
import java.util.Map;

public class ExprCondition implements Condition, EntryAction {

	private String condition;

	private Expr expr = new OgnlExpr();

	/**
	 * Null makes check return false instead of throwing, which in turn lets entry throw its fixed
	 * message.
	 */
	private String message;

	//--------------------- <Condition Methods> ---------------------
	/**
	 * 校验事件流转过程中的进入/外出条件
	 * 
	 * @param event
	 *            最近的事件队列
	 * @param from
	 *            出发状态
	 * @param to
	 *            目标状态
	 * @param eventQueue
	 *            事件队列
	 * @param context
	 *            数据传递的Context
	 * @see com.melvitix.pe.validation.rule.Expr#getValue(String, Object, Object)
	 * @return true 符合进入/外出条件，可以流转 <br>
	 *         false 不符合进入/外出条件，不能流转
	 */
	public boolean check(Event event, State from, State to,
			EventQueue eventQueue, Context context) {
		Map m = (Map) event.getData();
		Map data = (Map) to.getData();
		// An empty map stands in so expressions can run when the target state has no data yet.
		if (data == null) {
			data = new HashMap(0);
		}
		// The result is cast to Boolean and unboxed, so the expression must evaluate to a non-null
		// Boolean.
		Boolean ret = (Boolean) expr.getValue(condition, m, data);
		if (!ret.booleanValue()) {
			if (message != null) {
				throw new ValidationRuntimeException(message);
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void entry(Event event, State from, State to, EventQueue eventQueue,
			Context context) {
		if (!check(event, from, to, eventQueue, context)) {
			throw new ValidationRuntimeException(
					"sm.support.cannot_pass_check");
		}
	}
}
