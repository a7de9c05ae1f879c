/*
 * Adapts the inherited update routine to the TransitionAction callback so a transition can run it
 * as its action.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.TransitionAction;

public class AfterActionForUpdate extends AbstractActionForUpdate implements TransitionAction {

	/**
	 * Forwards all arguments unchanged and adds no logic around the call.
	 */
	public void exec(Event lastEvent, State root, State state, EventQueue eventQueue, Context context) {
		update(lastEvent, root, state, eventQueue, context);
	}
	
}
