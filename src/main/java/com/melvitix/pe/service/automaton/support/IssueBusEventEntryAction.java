/*
 * Exposes the inherited issueEvent logic from AbstractIssueBusEventAction as an entry action, so
 * it runs when the target state is entered. Every argument is passed through unchanged.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.EntryAction;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;

public class IssueBusEventEntryAction extends AbstractIssueBusEventAction
		implements EntryAction {

	/* (non-Javadoc)
	 * @see com.melvitix.pe.service.automaton.EntryAction#entry(com.melvitix.pe.service.automaton.Event, com.melvitix.pe.service.automaton.State, com.melvitix.pe.service.automaton.State, com.melvitix.pe.service.automaton.EventQueue, com.melvitix.pe.core.Context)
	 */
	public void entry(Event event, State from, State to,
			EventQueue eventQueue, Context context) {
		issueEvent(event, from, to, eventQueue, context);
	}

}
