/*
 * Base event that stores its source through java.util.EventObject; subclasses supply the target,
 * type and data.
 */
package com.melvitix.pe.service.event;

public abstract class EventObject extends java.util.EventObject implements Event {

    public EventObject(Object source) {
        super(source);
    }

}
