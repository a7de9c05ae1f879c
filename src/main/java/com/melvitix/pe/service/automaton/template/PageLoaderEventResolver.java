/*
 * Queues a single event whose automaton URI comes from the transaction settings, or from the
 * context data when the transaction has no settings map. The event's source, action and ignorable
 * flag come from setters, with defaults "user", "LoadPage" and false. All context data is attached
 * to the event.
 */
package com.melvitix.pe.service.automaton.template;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PageLoaderEventResolver implements Action, EventResolver {
	private boolean ignorable = false;
	private String eventSource = "user";
	private Log log = LogFactory.getLog(getClass());
	private String action = "LoadPage";

	public void resolve(Context context, EventQueue eq) throws PeException {
		Map tsetting = context.getTransactionConfig().getSetting();

		String uri = null;
		// When a settings map exists but has no "automaton" entry, the context data is not
		// consulted, and the exception below is thrown.
		if (tsetting != null)
			uri = (String) tsetting.get("automaton");
		else
			uri = (String) context.getData("automaton");

		// The transaction id is passed as the message argument so the failing transaction can be
		// identified.
		if (uri == null)
			throw new PeRuntimeException("sm.er.automaton_is_not_defined",
					new Object[] { context.getTransactionId() });

		Event event = new Event(this.eventSource, uri, this.action,
				context.getDataMap(), this.ignorable);
		eq.put(event);
	}

	public void setIgnorable(boolean ignorable) {
		this.ignorable = ignorable;
	}

	public void setEventSource(String eventSource) {
		this.eventSource = eventSource;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
