/*
 * Adds the map-specific tail to a MapState record: the comparator first, then the children,
 * written and read in that order through the base class's parent element. A PriorityComparator is
 * never written out; null goes in its place.
 */
package com.melvitix.pe.service.automaton.stategroup;

import com.melvitix.pe.service.automaton.PriorityComparator;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.UpdatableState;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.extern.Format2Extern;

import java.io.OutputStream;
import java.util.Comparator;
import java.util.List;

public class ExternMapState extends ExternState {

	protected UpdatableState createState(){
		return new MapState();
	}
	
	protected void formatInner(Format2Extern child, State state,
			OutputStream dist) throws TransformException{
		MapState mapState = (MapState) state;
		Comparator comparator = mapState.getIdComparator();
		// Writing null here means the null check in parseInner skips setIdComparator, so the
		// parsed MapState keeps whatever comparator it starts with.
		if(comparator instanceof PriorityComparator)
		{
			child.format(null, dist);
		}
		else
		{
			child.format(comparator, dist);
		}
		child.format(state.getChildren(), dist);
	}

	protected void parseInner(TransformerElement child, Object source,
			UpdatableState state) throws TransformException{
		Comparator comparator = (Comparator) child.parse(source, null);
		// Unlike the list form, a null comparator is accepted silently.
		if(comparator != null)
		{
		    ((MapState) state).setIdComparator(comparator);
		}
		List children = (List) child.parse(source, null);
		if(children != null)
		{
			state.setChildren(children);
		}
	}
}
