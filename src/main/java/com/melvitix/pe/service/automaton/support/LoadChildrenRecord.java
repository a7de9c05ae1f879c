/*
 * On state entry, loads child records through dataLoader or, when none is set, the sql query, with
 * the triggering event's data as parameters. It queues one "Init" event per record, each addressed
 * to childAutomatonId under the target state. It then sets a local "Init" event carrying the
 * original event data. A null event or null event data raises a PeRuntimeException.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.automaton.EntryAction;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.Target;

import java.util.List;

public class LoadChildrenRecord extends AbstractConditionAction implements
		EntryAction {

	private String sql;

	private String childAutomatonId;

	private DataLoader dataLoader;

	private DataLoader itemDataLoader;

	public void entry(Event event, State from, State to,
			EventQueue eventQueue, Context context) {
		if (!check(event, to)) {
			return;
		}

		if (event == null || event.getData() == null) {
			throw new PeRuntimeException("last_event_or_data_is_null");
		}

		List list;
		//当设置了dataLoader时,使用dataLoader加载数据
		if (dataLoader != null) {
			list = (List) dataLoader.load(to, event.getData());
		} else {
			list = getSqlMap().queryForList(sql, event.getData());
		}
		if (list != null) {
			Target target = new Target(to, childAutomatonId);
			// 逆序放到队列头部，使子记录按原顺序处理
			for (int i = 0; i < list.size(); i++) {
				Object item;
				// When set, itemDataLoader converts each row before it becomes the child event's
				// data.
				if (itemDataLoader != null) {
					item = itemDataLoader
							.load(to, list.get(list.size() - i - 1));
				} else {
					item = list.get(list.size() - i - 1);
				}
				eventQueue.putFirst(new Event(this, target, "Init", item));
			}
		}
		// Runs even when the query returned null, so the local event is set whether or not
		// children were queued.
		eventQueue.setLocalEvent(this, "Init", event.getData(), 0);
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setChildAutomatonId(String childAutomatonId) {
		this.childAutomatonId = childAutomatonId;
	}

	public void setDataLoader(DataLoader dataLoader) {
		this.dataLoader = dataLoader;
	}

	public void setItemDataLoader(DataLoader itemDataLoader) {
		this.itemDataLoader = itemDataLoader;
	}
}
