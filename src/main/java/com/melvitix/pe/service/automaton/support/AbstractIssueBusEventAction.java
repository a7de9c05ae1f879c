/*
 * Builds a BusEvent from the configured target, action and flags, and puts it on the event queue
 * when the optional condition holds. Subclasses call issueEvent from their own hooks. The payload
 * comes from resolveEventData, which subclasses may override. Unlike AbstractIssueEventAction, it
 * carries propagate and transaction flags, and ignorable defaults to true.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.BusEvent;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractIssueBusEventAction {
	private String target;
	private String action;
	/**
	 * Defaults passed into every BusEvent unless changed through the setters: propagate, not
	 * transactional, ignorable, queued at the back, payload from the target state.
	 */
	private boolean propagate = true;
	private boolean transaction = false;
	private boolean ignorable = true;
	private boolean emergent = false;
	private boolean dataFromLastEvent = false;
	private String condition;
	private Expr expr = new OgnlExpr();

	protected final void issueEvent(Event event, State fromState,
			State toState, EventQueue queue, Context context) {
		// When the condition is false the method returns without queuing anything. Condition
		// evaluation follows the same rules as in AbstractConditionAction.check.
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
		// The source is always the literal "user". The target and action are null if their setters
		// were never called.
		BusEvent newEvent = new BusEvent("user", this.target, this.action,
				resolveEventData(event, toState, context), this.propagate,
				this.transaction, this.ignorable);
		// An emergent event goes to the front of the queue, so it is handled before events already
		// waiting.
		if (this.emergent)
			queue.putFirst(newEvent);
		else
			queue.put(newEvent);
	}

	/**
	 * Override point for the payload. By default it returns the triggering event's data or the
	 * target state's data depending on dataFromLastEvent. The context is not used here.
	 */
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
	 * @param propagate
	 *            the propagate to set
	 */
	public void setPropagate(boolean propagate) {
		this.propagate = propagate;
	}

	/**
	 * @param target
	 *            the target to set
	 */
	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * @param transaction
	 *            the transaction to set
	 */
	public void setTransaction(boolean transaction) {
		this.transaction = transaction;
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
