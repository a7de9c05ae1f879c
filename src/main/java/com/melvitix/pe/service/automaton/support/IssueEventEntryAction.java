/*
 * Exposes AbstractIssueEventAction's issueEvent as an entry action, passing every argument through
 * unchanged.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.EntryAction;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;

public class IssueEventEntryAction extends AbstractIssueEventAction implements
		EntryAction {

	public void entry(Event event, State from, State to,
			EventQueue eventQueue, Context context) {
		issueEvent(event, from, to, eventQueue, context);
	}
}
