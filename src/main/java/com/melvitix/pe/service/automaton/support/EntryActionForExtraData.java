/*
 * On entering a state, runs a single-row query with the triggering event's data map as parameters
 * and merges the returned columns into that same map. An optional condition, evaluated against the
 * event data and the target state's data, chooses between sql and sqlForFalse. When the condition
 * is false and sqlForFalse is unset, the query is skipped. A query that returns no row raises a
 * ValidationRuntimeException with the configured message.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.action.support.AbstractJdbcAction;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.EntryAction;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.validation.ValidationRuntimeException;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.util.HashMap;
import java.util.Map;

/**
 * 读取附加信息;该Action可以无条件或者在指定条件下读取;
 */
public class EntryActionForExtraData extends AbstractJdbcAction implements
		EntryAction {

	private String condition;

	private Expr expr = new OgnlExpr();

	private String sql;

	private String sqlForFalse;

	private String message = "sm.support.cannot_get_extrainfo";

	//--------------------- <EntryAction Methods> ---------------------
	/**
	 * 状态迁移过程中自动执行，设置用户的附加信息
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
	 * @see com.melvitix.pe.service.automaton.State#getData()
	 */
	public void entry(Event event, State from, State to,
			EventQueue eventQueue, Context context) {

		Map m = (Map) event.getData();
		Map data = (Map) to.getData();
		// An empty map stands in so the condition can still be evaluated when the target state has
		// no data yet.
		if (data == null) {
			data = new HashMap(0);
		}

		String selectSql = sql;
		if (condition != null) {
			// The result is cast to Boolean and unboxed, so the condition must evaluate to a
			// non-null Boolean.
			Boolean b = (Boolean) expr.getValue(condition, m, data);
			if (!(b.booleanValue())) {
				if (sqlForFalse == null) {
					return;
				}
				selectSql = sqlForFalse;
			}
		}
		Map retData = (Map) getSqlMap().queryForObject(selectSql, m);
		if (retData == null) {
			throw new ValidationRuntimeException(message);
		}
		// Returned columns overwrite same-named keys in the event's data map in place rather than
		// in a copy.
		m.putAll(retData);
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSqlForFalse(String sqlForFalse) {
		this.sqlForFalse = sqlForFalse;
	}

}
