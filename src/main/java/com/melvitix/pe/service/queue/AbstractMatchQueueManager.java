/*
 * Spring lifecycle base class. Once properties are set, it asks the subclass for its queues
 * through initQueues and registers each one as a listener on the event dispatcher, so the
 * dispatcher must be injected before afterPropertiesSet runs.
 */
package com.melvitix.pe.service.queue;

import com.melvitix.pe.service.event.EventDispatcher;
import com.melvitix.pe.service.event.EventListener;

import java.util.List;

import org.springframework.beans.factory.InitializingBean;

public abstract class AbstractMatchQueueManager implements InitializingBean {

    private EventDispatcher eventDispatcher;

    public void afterPropertiesSet() throws Exception {
        // Every element of the list must be an EventListener, or the loop fails with
        // ClassCastException.
        for (EventListener listener : (List<EventListener>)initQueues()) {
            eventDispatcher.register(listener);
        }
    }

    protected abstract List initQueues();

    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    public void setEventDispatcher(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }
    
}
