/*
 * Writes and reads automaton states as stream records. format writes a record-state byte, the
 * automaton id, the state name and a two-byte priority, then the parent state, history and data
 * through the parent element, then subclass fields via formatInner. parse reads them in the same
 * order into a state from createState, so formatInner and parseInner must stay symmetric.
 */
package com.melvitix.pe.transform.stream.extern.automaton;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.UpdatableState;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.stream.extern.AliasProcessor;
import com.melvitix.pe.transform.stream.extern.Format2Extern;
import com.melvitix.pe.transform.stream.extern.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public abstract class ExternState extends TransformerElement implements Format2Extern {
	private StringUtil stringUtil = new StringUtil();
	
	public ExternState() {			
		stringUtil.setWidth(1);
	}
	
	public Object format(Object data, Map context) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	protected abstract void formatInner(Format2Extern parentElement, State state, OutputStream out) throws TransformException;

	public void format(Object data, OutputStream out) throws TransformException {
		State state = (State)data;
		try {
			Format2Extern parentElement = (Format2Extern)getParent();
			// OutputStream.write(int) keeps only the low 8 bits, so the record state round-trips
			// only for values 0 to 255.
			out.write(state.getRecordState());			
			
			stringUtil.format(state.getAutomatonId(), out);
			stringUtil.format(state.getState(), out);
			
			int priority = state.getPriority();
			// Priority goes out little-endian in two bytes: 300 is written as 44, then 1.
			out.write(priority & 0xff);
			out.write((priority >> 8) & 0xff);
			
			// Nested objects go through the parent element. That element must implement
			// Format2Extern, or the cast above fails and is wrapped as TransformException.
			parentElement.format(state.getParent(), out);
			parentElement.format(state.getHistory(), out);
			parentElement.format(state.getData(), out);

			formatInner(parentElement, state, out);
		} catch (Exception e) {
			throw new TransformException(getClass().getName() + ".format error: "
					, e);
		}
	}
	
	protected abstract void parseInner(TransformerElement parentElement, Object in, UpdatableState state) throws TransformException;

	public Object parse(Object input, Map context) throws TransformException {
		TransformerElement parentElement = (TransformerElement)getParent();
		UpdatableState state= this.createState();
		// The state is registered before any nested object is parsed, so its registration comes
		// before those of its parent, history, data and children.
		AliasProcessor.register(state);
		
		try {
			int recordState = ((InputStream) input).read();
			state.setRecordState(recordState);
			
			String automatonId = (String)stringUtil.parse(input, null);
			state.setAutomatonId(automatonId);

			String currentState = (String)stringUtil.parse(input, null);
			state.setState(currentState);

			
			int low = ((InputStream) input).read();
			int high = ((InputStream) input).read();
			// Rebuilds the little-endian priority: bytes 44 and 1 give 44 | 256 = 300. Only values
			// 0 to 65535 survive the round trip.
			int priority = low | (high << 8); 
			
			state.setPriority(priority);
			
			State parent = (State) parentElement.parse(input, null);
			state.setParent(parent);
			
			List history=(List)parentElement.parse(input, null);
			// A null history or data leaves its setter uncalled, while the parent above is set
			// even when null.
			if (history!=null) {
				state.setHistory(history);
			}
			
			Object data = parentElement.parse(input, null);
			if (data!=null) {
				state.setData(data);
			}

			parseInner(parentElement, input, state);

			return state;
		} catch (Exception e) {
			throw new TransformException("parse_failed", e);
		}
	}
	
	protected abstract UpdatableState createState();
}
