/*
 * Handles states with no nested content: it creates LeafState instances and adds nothing to the
 * common ExternState record, so a leaf's record ends right after its data field.
 */
package com.melvitix.pe.transform.stream.extern.automaton;

import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.UpdatableState;
import com.melvitix.pe.service.automaton.stategroup.LeafState;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.extern.Format2Extern;

import java.io.OutputStream;

public class ExternLeafState extends ExternState {
	protected UpdatableState createState() {
		return new LeafState();
	}

	/**
	 * Both hooks are empty, so format and parse stay in step.
	 */
	protected void formatInner(Format2Extern parentElement, State state,
			OutputStream out) throws TransformException {
	}

	protected void parseInner(TransformerElement parentElement, Object in,
			UpdatableState state) throws TransformException {
	}
}
