/*
 * Declares a single-method contract for code that works on a Context and an EventQueue.
 */
package com.melvitix.pe.service.automaton.template;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.service.automaton.EventQueue;

public interface EventResolver {
	
	/**
	 * Void, so results show only through the arguments; failures raise PeException.
	 */
	void resolve(Context context,EventQueue queue) throws PeException;	

}
