/*
 * Adds an IdComparator and the children list to the ExternState record for a ListState, both
 * written and read through the parent element. Writing requires a comparator, while reading only
 * logs when none arrives.
 */
package com.melvitix.pe.transform.stream.extern.automaton;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.automaton.IdComparator;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.UpdatableState;
import com.melvitix.pe.service.automaton.stategroup.ListState;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.extern.Format2Extern;

import java.io.OutputStream;
import java.util.List;

public class ExternListState extends ExternState {
	protected UpdatableState createState() {
		return new ListState();
	}

	protected void formatInner(Format2Extern parentElement, State state,
			OutputStream out) throws TransformException {
		IdComparator cp=((ListState)state).getIdComparator();
		// A list state without a comparator cannot be written, and the exception carries its
		// automaton id.
		if (cp==null) {
			throw new PeRuntimeException("sm.no_comparator_defined_for_list_state", new Object[]{state.getAutomatonId()});
		}
		
		parentElement.format(cp, out);		
		parentElement.format(state.getChildren(), out);
	}

	protected void parseInner(TransformerElement parentElement, Object in,
			UpdatableState state) throws TransformException {
		// Fields are read in the order formatInner writes them: comparator first, then children. A
		// null comparator is logged and parsing goes on, so the state's comparator is never set.
		IdComparator cp=(IdComparator)parentElement.parse(in, null);
		if (cp!=null) {
			((ListState)state).setIdComparator(cp);
		} else {
			log.error("sm.no_comparator_defined_for_list_state: " + state.getAutomatonId());
		}
		
		List children = (List)parentElement.parse(in, null);
		// When the children list is null, setChildren is not called.
		if (children!=null) {
			state.setChildren(children);
		}
	}
}
