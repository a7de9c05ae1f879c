/*
 * Receiver of dispatched events, registered under the identifier or identifiers that getId
 * returns.
 */
package com.melvitix.pe.service.event;

public interface EventListener {

    Event post(Event event);

    Object getId();
}
