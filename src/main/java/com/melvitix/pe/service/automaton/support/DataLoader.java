/*
 * Declares one callback that produces an object from a state and input data.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.service.automaton.State;

public interface DataLoader {

	Object load(State state,Object data);
	
}
