/*
 * Callback contract that logs a move to a new state with the last event, root, queue and context.
 */
package com.melvitix.pe.service.automaton;

import com.melvitix.pe.core.Context;

public interface TransitionLogger {
    public void log(Event lastEvent, State root, State newState,
            EventQueue eventQueue, Context context);
}
