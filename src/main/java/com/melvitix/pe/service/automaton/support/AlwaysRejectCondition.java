/*
 * Used as a transition condition or an entry action that always rejects: check never returns
 * normally but throws ValidationRuntimeException. The exception carries the message key and three
 * arguments: the target's automaton id, the target's state, and the event data value stored under
 * keyName.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.Condition;
import com.melvitix.pe.service.automaton.EntryAction;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.validation.ValidationRuntimeException;

import java.util.Map;

public class AlwaysRejectCondition implements Condition, EntryAction {
	private String message = "invalid_transition";
	private String keyName;

	public boolean check(Event event, State fromState, State toState,
			EventQueue evtQueue, Context context) {
		// The event data must be a Map. If it is null, a NullPointerException is thrown in place
		// of the validation error.
		Map paramMap = (Map) event.getData();
		throw new ValidationRuntimeException(this.message,
				new Object[] { toState.getAutomatonId(), toState.getState(),
						paramMap.get(this.keyName) });
	}

	/**
	 * @param keyName
	 *            the keyName to set
	 */
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/* (non-Javadoc)
	 * @see com.melvitix.pe.service.automaton.EntryAction#entry(com.melvitix.pe.service.automaton.Event, com.melvitix.pe.service.automaton.State, com.melvitix.pe.service.automaton.State, com.melvitix.pe.service.automaton.EventQueue, com.melvitix.pe.core.Context)
	 */
	public void entry(Event event, State fromState, State toState,
			EventQueue evtQueue, Context context) {
		// Entering the state is rejected the same way a transition check is.
		this.check(event, fromState, toState, evtQueue, context);
	}
}
