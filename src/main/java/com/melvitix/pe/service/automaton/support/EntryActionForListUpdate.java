/*
 * Reconciles a list with the database on state entry. The state data holds an old list under
 * oldKeyName and a new list under newKeyName; entries found only in the old list are deleted and
 * entries found only in the new list are inserted. Both keys are removed from the data map first,
 * so the remaining entries act as shared parameters copied into every per-item parameter map. All
 * deletes run before any insert, and the first failure throws a ValidationRuntimeException without
 * reaching later items.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.EntryAction;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.validation.ValidationRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 列表状态数据的更新Action;该Action可以对删除的数据进行个数校验;
 * 该类还支持对用户输入进行有效性检查;
 */
public class EntryActionForListUpdate extends AbstractConditionAction implements
		EntryAction {
	private String insertSql;
	private String deleteSql;
	/**
	 * Key of the list as it was before editing; its entry is removed from the state data during
	 * entry.
	 */
	private String oldKeyName;
	/**
	 * Key of the edited list; scalar items are also passed to both statements under this name.
	 */
	private String newKeyName;

	private boolean checkResult = false;

	private int count = 1;

	private String deleteMessage = "sm.support.invalid_delete_count";

	private String insertMessage = "sm.support.invalid_insert";

	private String keyName;

	//--------------------- <EntryAction Methods> ---------------------
	/**
	 * 状态迁移过程中自动执行，删除旧列表中多出的数据，并向数据库中插入新列表中多出的数据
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
		// Both lists are required, since a null list cannot be copied by the ArrayList
		// constructors below.
		List oldlList = (List) m.get(oldKeyName);
		List newList = (List) m.get(newKeyName);
		m.remove(oldKeyName);
		m.remove(newKeyName);

		// Differences are computed with removeAll, so equals decides: old [A, B, C] and new [B, D]
		// give del [A, C] and ins [D], and every copy of a shared value is removed.
		List del = new ArrayList(oldlList);
		del.removeAll(newList);
		List ins = new ArrayList(newList);
		ins.removeAll(oldlList);

		for (int i = 0; i < del.size(); i++) {
			Object o = del.get(i);
			// Each item starts from a fresh copy of the remaining state data, so values merged for
			// one item never carry into the next.
			Map input = new HashMap(m);
			if (o instanceof Map) {
				input.putAll((Map) o);
			} else {
				// Non-map items go under newKeyName even when deleting, so both statements address
				// a scalar item by the same parameter name.
				input.put(newKeyName, o);
			}
			Object key = "";
			if (keyName != null) {
				key = input.get(keyName);
			}
			int t;
			try {
				t = getSqlMap().delete(deleteSql, input);
			} catch (Exception e) {
				log.error(deleteMessage, e);
				throw new ValidationRuntimeException(deleteMessage, new Object[] {
						"automaton." + to.getAutomatonId(), key });
			}
			// The row-count check applies per item: each single delete must affect exactly count
			// rows when checkResult is on.
			if (checkResult && t != count) {
				throw new ValidationRuntimeException(deleteMessage, new Object[] {
						"automaton." + to.getAutomatonId(), key,
						new Integer(t) });
			}
		}

		for (int i = 0; i < ins.size(); i++) {
			Object o = ins.get(i);
			Map input = new HashMap(m);
			if (o instanceof Map) {
				input.putAll((Map) o);
			} else {
				input.put(newKeyName, o);
			}
			Object key = "";
			if (keyName != null) {
				key = input.get(keyName);
			}
			try {
				// Inserts carry no row-count check; only an exception from the SQL map stops the
				// loop.
				getSqlMap().insert(insertSql, input);
			} catch (Exception e) {
				log.error(insertMessage, e);
				throw new ValidationRuntimeException(insertMessage, new Object[] {
						"automaton." + to.getAutomatonId(), key });
			}
		}
	}

	public void setCheckResult(boolean checkResult) {
		this.checkResult = checkResult;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setDeleteMessage(String deleteMessage) {
		this.deleteMessage = deleteMessage;
	}

	public void setDeleteSql(String deleteSql) {
		this.deleteSql = deleteSql;
	}

	public void setInsertMessage(String insertMessage) {
		this.insertMessage = insertMessage;
	}

	public void setInsertSql(String insertSql) {
		this.insertSql = insertSql;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public void setNewKeyName(String newKeyName) {
		this.newKeyName = newKeyName;
	}

	public void setOldKeyName(String oldKeyName) {
		this.oldKeyName = oldKeyName;
	}

}
