/*
 * Binds the inherited listUpdate routine to the TransitionAction callback, letting a state
 * transition trigger it as its action.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.TransitionAction;

public class AfterActionForListUpdate extends AbstractActionForListUpdate implements TransitionAction {

	/**
	 * Hands the event, root state, current state, queue and context straight to listUpdate in the
	 * same order.
	 */
	public void exec(Event lastEvent, State root, State state, EventQueue eventQueue, Context context) {
		listUpdate(lastEvent, root, state, eventQueue, context);
	}
	
}
