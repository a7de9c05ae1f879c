/*
 * On state entry, loads one object through dataLoader or, if unset, the sql query with the event
 * data as parameters, and sets it as a local "Init" event's data.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.EntryAction;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;

public class LoadSingleRecord extends AbstractConditionAction implements
		EntryAction {

	private String sql;

	private DataLoader dataLoader;

	public void entry(Event event, State from, State to,
			EventQueue eventQueue, Context context) {
		if (!check(event, to)) {
			return;
		}

		Object data;
		//当设置了dataLoader时,使用dataLoader加载数据
		if (dataLoader != null) {
			data = dataLoader.load(to, event.getData());
		} else {
			data = getSqlMap().queryForObject(sql, event.getData());
		}

		// A null result sets no local event, so no empty record is produced.
		if (data != null) {
			eventQueue.setLocalEvent(this, "Init", data, 0);
		}
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setDataLoader(DataLoader dataLoader) {
		this.dataLoader = dataLoader;
	}
}
