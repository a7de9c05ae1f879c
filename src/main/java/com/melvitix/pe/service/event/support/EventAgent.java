package com.melvitix.pe.service.event.support;

import com.melvitix.pe.service.event.Event;
import com.melvitix.pe.service.event.EventDispatcher;

/** 
 * 	<b>Description: </b>
 *  <li>This class is a facade of EventDispatcher.</li>
 *  <li>This class can be used when posting application specific event.</li>
 *	<b>See Also: </b>
 *		EventDispatcher
 *		Event
 */
public class EventAgent {
    private EventDispatcher dispatcher;

    private Object source;

    private Object target;
    
    /**
     * Source and target are fixed for the agent, and every post reuses them.
     */
    public EventAgent(EventDispatcher dispatcher, Object source, Object target) {
        this.dispatcher = dispatcher;
        this.source = source;
        this.target = target;
    }

    /**
     * Always returns null, whatever the dispatcher does with the event.
     */
    public Event post(int type, Object data) {
        EventImpl e = new EventImpl(source, target, type, data);
        dispatcher.dispatch(e);
        return null;
    }
}
