/*
 * Sets the "_ViewName" entry in the context to the configured view name, and can be wired as a
 * transition action, an event filter or an entry action, all three of which funnel into doLoad.
 * When a list of event sources is configured, an event whose source is not in it is rejected. The
 * filter route returns false, while the transition and entry routes throw a
 * ValidationRuntimeException carrying the configured message.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.EntryAction;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventFilter;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.TransitionAction;
import com.melvitix.pe.validation.ValidationRuntimeException;

import java.util.List;

/**
 * 此Action负责进行空页面数据的加载，本身不完成页面数据加载工作，只是设置视图名称
 */
public class EmptyPageLoader implements TransitionAction, EventFilter,
		EntryAction {

	private String viewName;

	/**
	 * Null accepts any event source; otherwise membership is decided by List.contains, so the
	 * source's equals method governs the match.
	 */
	private List eventSources;

	private String message;

	//--------------------- <StateAction Methods> ---------------------

	/**
	 * 状态迁移过程中自动执行，设置page的名称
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
	 */

	public void exec(Event event, State from, State to,
			EventQueue eventQueue, Context context) {
		doLoad(event, from, to, eventQueue, context);
	}

	/**
	 * Tests the source itself first so a mismatch yields false instead of the exception doLoad
	 * would throw; a match loads and returns true.
	 */
	public boolean doFilter(Event event, State from, State to,
			EventQueue eventQueue, Context context) {
		Object source = event.getSource();
		if (eventSources != null && !eventSources.contains(source)) {
			return false;
		} else {
			doLoad(event, from, to, eventQueue, context);
			return true;
		}
	}

	public void entry(Event event, State from, State to,
			EventQueue eventQueue, Context context) {
		doLoad(event, from, to, eventQueue, context);
	}

	private void doLoad(Event event, State from, State to,
			EventQueue eventQueue, Context context) {
		// 取出事件源的Page(on事件中可能无source)
		Object source = event.getSource();
		if (eventSources != null && !eventSources.contains(source)) {
			throw new ValidationRuntimeException(message);
		}
		// A null viewName leaves any "_ViewName" value already in the context untouched.
		if (viewName != null) context.setData("_ViewName", viewName);
	}

	public void setEventSource(List eventSource) {
		this.eventSources = eventSource;
	}

	public void setMessage(String string) {
		this.message = string;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

}
