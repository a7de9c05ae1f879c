package com.melvitix.pe.service.queue;

import java.util.List;

/**
 * Registers the configured queues with the dispatcher.
 */
public class SimpleMatchQueueManager extends AbstractMatchQueueManager {

    private List queues;

    public void setQueues(List queues) {
        this.queues = queues;
    }

    protected List initQueues() {
        return queues;
    }
}
