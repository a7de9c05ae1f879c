/*
 * Runs a list of EntryActions as one, calling each in list order with the same arguments.
 */
package com.melvitix.pe.service.automaton;

import com.melvitix.pe.core.Context;

import java.util.List;

public class EntryActionChain implements EntryAction {
    
    private List actions;
    
    public void entry(
        Event event,
        State rootState, 
        State node,
        EventQueue queue, 
        Context ctx
    ) {
        
        // A null list does nothing, and an exception from one action stops the ones after it.
        for(
            int i = 0;
            actions != null && i<actions.size();
            i++
        ) {
            EntryAction action = 
                (EntryAction)actions.get(i);
            
            action.entry(event, rootState, node, queue, ctx);
        }
    }
    
    public void setList(List list) {
        this.actions = list;
    }
}
