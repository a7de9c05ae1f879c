/*
 * Action contract that runs with the last event, root state, current state, event queue and
 * context.
 */
package com.melvitix.pe.service.automaton;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.core.Context;

public interface TransitionAction extends Action {
    public void exec(Event lastEvent, State root, State state, EventQueue eventQueue,
            Context context);
}
