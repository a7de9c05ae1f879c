/*
 * Event contract carrying a source, a routing target, a numeric type and a payload.
 */
package com.melvitix.pe.service.event;

public interface Event {

    Object getSource();

    Object getTarget();

    int getType();
    
    Object getData();
}
