/*
 * Stream handler for LeafState records. ExternState writes and reads the common fields, and since
 * a leaf has no comparator or children, both inner hooks add nothing after the data.
 */
package com.melvitix.pe.service.automaton.stategroup;

import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.UpdatableState;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.extern.Format2Extern;

import java.io.OutputStream;

public class ExternLeafState extends ExternState {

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
