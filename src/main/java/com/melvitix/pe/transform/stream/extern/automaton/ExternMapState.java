/*
 * Adds a comparator and the children list to the ExternState record for a MapState. A
 * PriorityComparator is never written; null takes its place, and on reading a null comparator is
 * not set, so the rebuilt MapState keeps the comparator it was created with.
 */
package com.melvitix.pe.transform.stream.extern.automaton;

import com.melvitix.pe.service.automaton.PriorityComparator;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.UpdatableState;
import com.melvitix.pe.service.automaton.stategroup.MapState;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.extern.Format2Extern;

import java.io.OutputStream;
import java.util.Comparator;
import java.util.List;

public class ExternMapState extends ExternState {
	protected UpdatableState createState() {
		return new MapState();
	}

	protected void formatInner(Format2Extern parentElement, State state,
			OutputStream out) throws TransformException {
		Comparator cp = ((MapState)state).getIdComparator();
		// For example, a state ordered by a PriorityComparator writes null here, while any other
		// comparator, null included, goes out through the parent element as is.
		if (cp instanceof PriorityComparator) {
			parentElement.format(null, out);
		} else {
			parentElement.format(cp, out);
		}
		
		parentElement.format(state.getChildren(), out);
	}

	protected void parseInner(TransformerElement parentElement, Object in,
			UpdatableState state) throws TransformException {
		Comparator cp=(Comparator)parentElement.parse(in, null);
		if (cp!=null) {
			((MapState)state).setIdComparator(cp);
		}
		
		List children = (List)parentElement.parse(in, null);
		if (children!=null) {
			state.setChildren(children);
		}		
	}
}
