/*
 * Stream codec for automaton states that writes the parent explicitly instead of inferring it. The
 * record holds the record state byte, automaton id, state name, two priority bytes (low byte
 * first), parent, history, data and then the subclass tail. Parse reads the fields back in exactly
 * that order. Parent, history and data go through the parent element, so nested values re-enter
 * their own handlers, and no thread-local state is kept.
 */
package com.melvitix.pe.service.automaton.stategroup;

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

public abstract class ExternState2 extends TransformerElement implements Format2Extern {
	private StringUtil stringUtil = new StringUtil();

	public ExternState2(){
		stringUtil.setWidth(1);
	}
	
	public Object format( Object source, Map extra ) throws TransformException {
		throw new PeRuntimeException( "unsupported_method" );
	}

	abstract protected void formatInner( Format2Extern parent, State state, OutputStream dist )
		throws TransformException;
	
	public void format( Object source, OutputStream dist ) throws TransformException {
		// The cast sits outside the try, so a non-State source raises ClassCastException
		// unwrapped.
		State state = (State) source;
		try {
			Format2Extern parent = (Format2Extern) getParent();
			// Only the low 8 bits are written; parse reads one unsigned byte back.
			dist.write(state.getRecordState());
			stringUtil.format( state.getAutomatonId(), dist );
			stringUtil.format( state.getState(), dist );
			int n = state.getPriority();
			dist.write(n & 0xFF);
			dist.write((n >> 8) & 0xFF);
			
			// The parent is written before history and data, and parse reads it back at the same
			// point.
			parent.format( state.getParent(), dist );
			parent.format( state.getHistory(), dist );
			parent.format(state.getData(), dist);
			
			formatInner( parent, state, dist );
		} catch ( Exception ex ) {
			throw new TransformException( this.getClass().getName() + ".format error: ", ex );
		}
	}

	abstract protected void parseInner( TransformerElement parent, Object source,
			UpdatableState state ) throws TransformException;

	public Object parse( Object source, Map extra ) throws TransformException {
		TransformerElement parent = (TransformerElement) getParent();
		
		
		UpdatableState state = createState();
		//use alias target first to make instance available during the following process.
		AliasProcessor.register( state );
		
		try {
		    state.setRecordState(((InputStream) source).read());
		    state.setAutomatonId((String) stringUtil.parse( source, null ));
		    state.setState((String) stringUtil.parse( source, null ));
			state.setPriority((((InputStream) source).read()) | (((InputStream) source).read() << 8));
			
			// Set exactly as read, even when null, unlike history and data, which are set only
			// when present.
			state.setParent((State) parent.parse(source, null ));

			List history = (List) parent.parse( source ,null );
			if ( history != null ) {
				state.setHistory( history );
			}
			
			Object data = parent.parse( source, null );
			if ( data != null ) {
				state.setData( data );
			}
			
			parseInner( parent, source, state );
		} catch ( Exception ex ) {
			// With no stack to unwind there is no finally block; any failure is wrapped as
			// parse_failed.
			throw new TransformException( "parse_failed", ex );
		}
		return state;
	}
	
	abstract protected UpdatableState createState();
}
