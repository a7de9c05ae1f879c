/*
 * Stream handler for LeafState records in the ExternState2 layout, where the parent is stored
 * explicitly. A leaf has no comparator or children, so both inner hooks add nothing after the
 * data.
 */
package com.melvitix.pe.service.automaton.stategroup;

import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.UpdatableState;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.extern.Format2Extern;

import java.io.OutputStream;

public class ExternLeafState2 extends ExternState2 {

	/**
	 * Gives the base parse an empty LeafState to fill.
	 */
	protected UpdatableState createState()
	{
		return new LeafState();
	}
	
	protected void formatInner(Format2Extern child, State state,
			OutputStream dist) throws TransformException
	{

	}

	protected void parseInner(TransformerElement child, Object source,
			UpdatableState state) throws TransformException
	{
	}
}
