/*
 * Exposes the inherited issueEvent logic as a transition action, so it runs while a transition
 * executes rather than on entry to a state. Every argument is passed through unchanged.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.TransitionAction;

public class IssueBusEventAfterAction extends AbstractIssueBusEventAction
		implements TransitionAction {

	/* (non-Javadoc)
	 * @see com.melvitix.pe.service.automaton.TransitionAction#exec(com.melvitix.pe.service.automaton.Event, com.melvitix.pe.service.automaton.State, com.melvitix.pe.service.automaton.State, com.melvitix.pe.service.automaton.EventQueue, com.melvitix.pe.core.Context)
	 */
	public void exec(Event event, State from, State to,
			EventQueue eventQueue, Context context) {
		issueEvent(event, from, to, eventQueue, context);
	}
}
