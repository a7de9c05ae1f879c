/*
 * Combines several EventFilters into one that reports an event as handled as soon as any filter in
 * the list handles it.
 */
package com.melvitix.pe.service.automaton;

import com.melvitix.pe.core.Context;

import java.util.List;

public class EventFilterChain implements EventFilter {
    
    private List filters;
    
    public boolean doFilter(
        Event event,
        State rootState,
        State node,
        EventQueue que,
        Context ctx
    ) {
        // Filters run in list order, and the first true result stops the rest. A null or empty
        // list returns false, so Automaton.run passes the event on to the state.
        for(
            int i = 0;
            filters != null && i < filters.size();
            i++
        ) {
            EventFilter filter = (EventFilter)filters.get(i);
            
            if(filter.doFilter(event, rootState, node, que, ctx)) {
                return true;
            }
        }
        
        return false;
    }
    
    public void setList(List list) {
        filters = list;
    }
}
