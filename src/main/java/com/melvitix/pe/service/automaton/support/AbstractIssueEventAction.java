/*
 * Queues a plain Event for a configured target and action after an optional condition check. It
 * follows the same flow as AbstractIssueBusEventAction but has no propagate or transaction flags,
 * and ignorable defaults to false. Subclasses call issueEvent; resolveEventData picks the payload
 * and may be overridden.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractIssueEventAction {
	private String target;
	private String action;
	private boolean ignorable = false;
	private boolean emergent = false;
	private boolean dataFromLastEvent = false;
	private String condition;
	private Expr expr = new OgnlExpr();

	protected final void issueEvent(Event event, State fromState,
			State toState, EventQueue queue, Context context) {
		// A false condition ends the call with nothing queued. The event data must be a Map, and a
		// null state data map is replaced by an empty one.
		if (this.condition != null) {
			Map map = (Map) event.getData();
			Map cache = (Map) toState.getData();
			if (cache == null)
				cache = new HashMap();

			if (!((Boolean) this.expr.getValue(this.condition, map, cache))
					.booleanValue()) {
				return;
			}
		}
		// The Event is built with the source "user" and the configured ignorable flag.
		Event newEvent = new Event("user", this.target, this.action,
				resolveEventData(event, toState, context), this.ignorable);
		// putFirst lets an emergent event be handled before anything already queued; put appends
		// it.
		if (this.emergent)
			queue.putFirst(newEvent);
		else
			queue.put(newEvent);
	}

	protected Object resolveEventData(Event event, State toState,
			Context context) {
		if (this.dataFromLastEvent) {
			return event.getData();
		}
		return toState.getData();
	}

	/**
	 * @param action
	 *            the action to set
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * @param target
	 *            the target to set
	 */
	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * @param ignorable
	 *            the ignorable to set
	 */
	public void setIgnorable(boolean ignorable) {
		this.ignorable = ignorable;
	}

	/**
	 * @param emergent
	 *            the emergent to set
	 */
	public void setEmergent(boolean emergent) {
		this.emergent = emergent;
	}

	/**
	 * @param dataFromLastEvent
	 *            the dataFromLastEvent to set
	 */
	public void setDataFromLastEvent(boolean dataFromLastEvent) {
		this.dataFromLastEvent = dataFromLastEvent;
	}

	/**
	 * @param condition
	 *            the condition to set
	 */
	public void setCondition(String condition) {
		this.condition = condition;
	}
}
