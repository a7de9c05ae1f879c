/*
 * Adds the list-specific tail to a ListState record. After the common fields that ExternState
 * handles, it writes the id comparator and then the child list, and reads them back in that same
 * order. It works through the element passed in as child, which the base class supplies as its
 * parent element.
 */
package com.melvitix.pe.service.automaton.stategroup;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.automaton.IdComparator;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.UpdatableState;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.extern.Format2Extern;

import java.io.OutputStream;
import java.util.List;

public class ExternListState extends ExternState {

	protected UpdatableState createState()
	{
		return new ListState();
	}
	
	protected void formatInner(Format2Extern child, State state,
			OutputStream dist) throws TransformException
	{
		ListState realState = (ListState) state;
		IdComparator comparator = realState.getIdComparator();
		// A list state without a comparator cannot be written, so format fails before any part of
		// this tail reaches the stream.
		if(comparator == null)
		{
			throw new PeRuntimeException("sm.no_comparator_defined_for_list_state", new Object[]{
				state.getAutomatonId()
			});
		}
		child.format(comparator, dist);
		child.format(state.getChildren(), dist);
	}

	protected void parseInner(TransformerElement child, Object source,
			UpdatableState state) throws TransformException
	{
		IdComparator comparator = (IdComparator) child.parse(source, null);
		// ListState.setIdComparator throws on null, so a missing comparator is only logged here
		// and the state keeps none.
		if(comparator != null)
		{
		    ((ListState) state).setIdComparator(comparator);
		}
		else
		{
		    log.error("sm.no_comparator_defined_for_list_state: " + state.getAutomatonId());
		}
		// Children are stored in the order they were written and are not re-sorted on the way in.
		List children = (List) child.parse(source, null);
		if(children != null)
		{
			state.setChildren(children);
		}
	}
}
