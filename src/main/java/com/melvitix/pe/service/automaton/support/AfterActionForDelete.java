/*
 * Adapts the inherited delete routine to the TransitionAction callback, so a state transition can
 * run it as its action.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.TransitionAction;

public class AfterActionForDelete extends AbstractActionForDelete implements TransitionAction {

	/**
	 * Passes all five arguments through unchanged and in the same order, adding nothing before or
	 * after the call.
	 */
	public void exec(Event lastEvent, State root, State state, EventQueue eventQueue, Context context) {
		delete(lastEvent, root, state, eventQueue, context);
	}
	
}
