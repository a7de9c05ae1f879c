/*
 * Runs a configured update statement through the SQL map on state entry, using the target state's
 * data map as parameters, once the inherited check passes. Any exception is logged and rethrown as
 * a ValidationRuntimeException with arguments "automaton." plus the automaton id and the value
 * under keyName. With checkResult on, the number of updated rows must equal count or the same
 * exception type is thrown with the actual count added.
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
 * 修改数据的Action;该Action可以对修改的数据进行个数校验;
 * 该类还支持对用户输入进行有效性检查;
 */
public class EntryActionForUpdate extends AbstractConditionAction implements
		EntryAction {
	private String sql;

	private boolean checkResult = false;

	/**
	 * Only consulted when checkResult is true; the default expects exactly one updated row.
	 */
	private int count = 1;

	private String message = "sm.support.invalid_update_count";

	private String keyName;

	//--------------------- <EntryAction Methods> ---------------------
	/**
	 * 状态迁移过程中自动执行，更新数据库中状态data中的数据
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
		// Read before the update so the key can be reported even when the statement fails.
		Object key = "";
		if (keyName != null) {
			key = m.get(keyName);
		}

		int t;
		try {
			t = getSqlMap().update(sql, to.getData());
		} catch (Exception e) {
			log.error(message, e);
			throw new ValidationRuntimeException(message, new Object[] {
					"automaton." + to.getAutomatonId(), key });
		}

		// For example, with count 1 an update that touches 3 rows throws with arguments
		// ("automaton.<id>", key, 3).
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
