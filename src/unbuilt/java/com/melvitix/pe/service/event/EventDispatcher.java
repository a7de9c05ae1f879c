/*
 * Contract for routing events to listeners that were previously added through register.
 */
package com.melvitix.pe.service.event;

public interface EventDispatcher {

    void dispatch(Event event);

    void register(EventListener listener);
}
