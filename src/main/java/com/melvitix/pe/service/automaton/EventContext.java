/*
 * Bundles an event with the root state, the node and the queue it is processed against, so they
 * travel as one object. The values are fixed at construction, since there are no setters.
 */
package com.melvitix.pe.service.automaton;

public class EventContext {
    
    private Event event;
    private State rootState;
    private State state;
    private EventQueue queue;
    
    public EventContext(
        Event event, State rootState, State state, EventQueue queue
    ) {
        this.event = event;
        this.rootState = rootState;
        this.state = state;
        this.queue = queue;
    }
    
    public Event getEvent() {
        return event;
    }
    
    public EventQueue getQueue() {
        return queue;
    }
    
    public State getRootState() {
        return rootState;
    }
    
    public State getState() {
        return state;
    }
}
