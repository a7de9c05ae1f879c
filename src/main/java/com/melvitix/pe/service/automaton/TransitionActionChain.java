/*
 * Runs a configured list of TransitionAction objects as one action, passing each the same event,
 * states, queue and context.
 */
package com.melvitix.pe.service.automaton;

import com.melvitix.pe.core.Context;

import java.util.List;

/**
 * 转换动作链.
 */
public class TransitionActionChain implements TransitionAction {
    private List actions;

    public TransitionActionChain() {
    }
    
    public void exec(Event e, State state, State localState, EventQueue queue, Context context) {
        // A null list runs nothing; actions run in list order, and an exception from one stops
        // those after it.
        for (int i = 0; this.actions != null && i < this.actions.size(); i++) {
            TransitionAction TransitionAction = (TransitionAction) this.actions.get(i);
            TransitionAction.exec(e, state, localState, queue, context);
        }
    }

    /**
     * Sets the list.
     * 
     * @param list
     *                The list to set
     */
    public void setList(List list) {
        this.actions = list;
    }
}
