/*
 * Sends one transition to every TransitionLogger in a configured list, so several loggers act as
 * one.
 */
package com.melvitix.pe.service.automaton;

import com.melvitix.pe.core.Context;

import java.util.List;

/**
 * 日志链.
 */
public class TransitionLoggerChain implements TransitionLogger {
    private List list;

    /**
     * Constructor for TransitionLoggerChain.
     */
    public TransitionLoggerChain() {
    }
    
    public void log(Event e, State state, State localState, EventQueue queue, Context context) {
        // A null list logs nothing; loggers are called in list order, and an exception from one
        // skips the rest.
        for (int i = 0; this.list != null && i < this.list.size(); i++) {
            TransitionLogger TransitionLogger = (TransitionLogger) this.list.get(i);
            TransitionLogger.log(e, state, localState, queue, context);
        }
    }

    /**
     * Sets the list.
     * 
     * @param list
     *                The list to set
     */
    public void setList(List list) {
        this.list = list;
    }
}
