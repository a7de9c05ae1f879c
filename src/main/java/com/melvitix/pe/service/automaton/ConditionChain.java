/*
 * Combines several Conditions into one that passes only when every condition in the list passes,
 * checked in list order.
 */
package com.melvitix.pe.service.automaton;

import com.melvitix.pe.core.Context;

import java.util.List;

public class ConditionChain implements Condition {
    
    private List conditions;
    
    public boolean check(
        Event event,
        State rootState,
        State node,
        EventQueue que,
        Context ctx
    ) {
        
        // Stops at the first false result, so later conditions are not evaluated. A null or empty
        // list passes.
        for(
            int i = 0;
            conditions != null && i<conditions.size();
            i++
        ) {
            
            Condition condition = 
                (Condition)conditions.get(i);
            
            if(!condition.check(event, rootState, node, que, ctx)) {
                return false;
            }
        }
        
        return true;
    }
    
    public void setList(List list) {
        this.conditions = list;
    }
}
