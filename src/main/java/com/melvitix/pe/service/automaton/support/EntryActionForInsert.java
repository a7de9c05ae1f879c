/*
 * Inserts the target state's data map through the configured SQL map statement when the state is
 * entered and the inherited check passes. With checkException on, which is the default, a failure
 * is logged and rethrown as a ValidationRuntimeException whose arguments are "automaton." plus the
 * automaton id and the value under keyName. With it off, the insert's own exception propagates
 * unchanged.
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
 * 插入数据的Action;该Action出错时报错;
 * 该类还支持对用户输入进行有效性检查;
 */
public class EntryActionForInsert extends AbstractConditionAction implements
		EntryAction {
	private String sql;

	private boolean checkException = true;

	private String keyName;

	private String message = "sm.support.invalid_insert";

	//--------------------- <EntryAction Methods> ---------------------
	/**
	 * 状态迁移过程中自动执行，向数据库中插入状态data中的数据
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
	 * 
	 * @see com.melvitix.pe.service.automaton.State#getData()
	 */
	public void entry(Event event, State from, State to,
			EventQueue eventQueue, Context context) {
		if (!check(event, to)) {
			return;
		}

		if (checkException) {
			Map m = (Map) to.getData();
			try {
				getSqlMap().insert(sql, m);
			} catch (Exception e) {
				log.error(message, e);
				// The key is looked up only on failure; it stays an empty string when keyName is
				// unset.
				Object key = "";
				if (keyName != null) {
					key = m.get(keyName);
				}
				throw new ValidationRuntimeException(message, new Object[] {
						"automaton." + to.getAutomatonId(), key});
			}
		} else {
			// Exceptions here reach the caller exactly as the SQL map throws them, without the
			// message-key wrapping.
			getSqlMap().insert(sql, to.getData());
		}
	}

	
	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setCheckException(boolean checkException) {
		this.checkException = checkException;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

}
