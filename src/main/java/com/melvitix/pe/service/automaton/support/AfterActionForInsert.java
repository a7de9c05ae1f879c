/*
 * Adapts the inherited insert routine to the TransitionAction callback so the automaton can run it
 * as a transition's action.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.automaton.TransitionAction;

/**
 * 状态转换时执行的插入动作
 */
public class AfterActionForInsert extends AbstractActionForInsert implements TransitionAction {

	/**
	 * Forwards every argument unchanged; nothing is done before or after the inherited call.
	 */
	public void exec(Event lastEvent, State root, State state, EventQueue eventQueue, Context context) {
		insert(lastEvent, root, state, eventQueue, context);
	}
	
}
