/*
 * On state entry, loads a list through dataLoader or the sql query using the event data, and sets
 * it as a local "Init" event's data. That data is a map holding the list under listName and,
 * optionally, under oldListName too. Loading is skipped when keyName is set and the event data has
 * no non-null value for it.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.EntryAction;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;

import java.util.HashMap;
import java.util.Map;

public class LoadListRecord extends AbstractConditionAction implements
		EntryAction {

	private String sql;

	private String keyName;

	private String oldListName;

	// 加载的列表的名称
	private String listName;
	private DataLoader dataLoader;

	public void entry(Event event, State from, State to,
			EventQueue eventQueue, Context context) {
		if (!check(event, to)) {
			return;
		}

		// Treats the event data as a Map; a missing key and a key mapped to null both skip the
		// load.
		if (keyName != null && null == ((Map) event.getData()).get(keyName)) {
			return;
		}

		Object list;
		//当设置了dataLoader时,使用dataLoader加载数据
		if (dataLoader != null) {
			list = dataLoader.load(to, event.getData());
		} else {
			list = getSqlMap().queryForList(sql, event.getData());
		}

		// A null result sets no local event at all.
		if (list != null) {
			Map m = new HashMap();
			m.put(listName, list);
			if (oldListName != null) {
				// Both names refer to the same list instance, not a copy.
				m.put(oldListName, list);
			}
			eventQueue.setLocalEvent(this, "Init", m, 0);
		}
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public void setListName(String listName) {
		this.listName = listName;
	}

	public void setOldListName(String oldListName) {
		this.oldListName = oldListName;
	}

	public void setDataLoader(DataLoader dataLoader) {
		this.dataLoader = dataLoader;
	}
}
