/*
 * Runs a configured delete statement through the SQL map when a state is entered, using the target
 * state's data map as parameters, once the inherited check passes. Any exception from the delete
 * is logged and rethrown as a ValidationRuntimeException whose arguments are "automaton." plus the
 * automaton id and the value found under keyName. With checkResult on, the affected row count must
 * also equal count.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.EntryAction;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.validation.ValidationRuntimeException;

import java.util.Map;

/**
 * 删除数据的Action;该Action可以对删除的数据进行个数校验;
 * 该类还支持对用户输入进行有效性检查;
 */
public class EntryActionForDelete extends AbstractConditionAction implements
		EntryAction {
	private String sql;

	private boolean checkResult = false;

	/**
	 * Only consulted when checkResult is true; the default expects exactly one deleted row.
	 */
	private int count = 1;

	private String message = "sm.support.invalid_delete_count";

	/**
	 * Names the state-data entry echoed into error messages; when null, an empty string is
	 * reported instead.
	 */
	private String keyName;

	//--------------------- <EntryAction Methods> ---------------------
	/**
	 * 状态迁移过程中自动执行，删除状态data中的数据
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
		if (!check(event, to)) {
			return;
		}

		Map m = (Map) to.getData();
		Object key = "";
		if (keyName != null) {
			key = m.get(keyName);
		}
		int t;
		try {
			t = getSqlMap().delete(sql, m);
		} catch (Exception e) {
			log.error(message, e);
			throw new ValidationRuntimeException(message, new Object[] {
					"automaton." + to.getAutomatonId(), key });
		}

		// For example, with count 1 a delete that removes 0 rows throws with arguments
		// ("automaton.<id>", key, 0); only this row-count error adds the third argument.
		if (checkResult && t != count) {
			throw new ValidationRuntimeException(message, new Object[] {
					"automaton." + to.getAutomatonId(), key,
					new Integer(t) });
		}

	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setCheckResult(boolean checkResult) {
		this.checkResult = checkResult;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

}
