package com.melvitix.pe.service.queue;

import com.melvitix.pe.service.event.Event;
import com.melvitix.pe.service.event.EventDispatcher;
import com.melvitix.pe.service.event.support.EventImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A MatchQueue over map events. Insert and remove events carry one item map or a list of them:
 * "Id", "GroupNumber" and "Left" (true for the left chain). A select event carries "GroupNumber":
 * it takes the left groups at or below it and the right groups at or above it. Each side's matched
 * items go as one event (type SELECT_EVENT_TYPE, data {"Left", "Items"}) to matchedTarget on the
 * dispatcher.
 */
public class SimpleMatchQueue extends MatchQueue {

    private EventDispatcher eventDispatcher;

    private Object matchedTarget;

    public SimpleMatchQueue(Object id) {
        super(id);
    }

    public void setEventDispatcher(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    public void setMatchedTarget(Object matchedTarget) {
        this.matchedTarget = matchedTarget;
    }

    protected Integer calculateGroupNumber(Event event) {
        return toInteger(((Map) event.getData()).get("GroupNumber"));
    }

    protected Item[] convert2Item(Event event) {
        Object data = event.getData();
        List list = data instanceof List ? (List) data : java.util.Collections.singletonList(data);
        Item[] items = new Item[list.size()];
        for (int i = 0; i < items.length; i++) {
            Map m = (Map) list.get(i);
            Object left = m.get("Left");
            items[i] = new SimpleItem((String) m.get("Id"), toInteger(m.get("GroupNumber")),
                    Boolean.TRUE.equals(left) || "true".equals(left));
        }
        return items;
    }

    protected void processMatchedGroup(List items, boolean left) {
        if (log.isDebugEnabled()) {
            log.debug(getId() + " matched " + (left ? "left: " : "right: ") + items);
        }
        if (eventDispatcher != null && matchedTarget != null) {
            Map data = new HashMap();
            data.put("Left", Boolean.valueOf(left));
            data.put("Items", items);
            eventDispatcher.dispatch(new EventImpl(getId(), matchedTarget, SELECT_EVENT_TYPE, data));
        }
    }

    protected void afterRemove(Event event, boolean success) {
        if (!success) {
            log.warn(getId() + " nothing removed for " + event);
        }
    }

    private static Integer toInteger(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("GroupNumber is missing");
        }
        return value instanceof Integer ? (Integer) value : Integer.valueOf(value.toString().trim());
    }

    /**
     * An item of the queue.
     */
    public static class SimpleItem implements Item {
        private final String id;

        private final Integer groupNumber;

        private final boolean left;

        public SimpleItem(String id, Integer groupNumber, boolean left) {
            this.id = id;
            this.groupNumber = groupNumber;
            this.left = left;
        }

        public String getId() {
            return id;
        }

        public Integer getGroupNumber() {
            return groupNumber;
        }

        public boolean isLeft() {
            return left;
        }

        public String toString() {
            return id + (left ? "<" : ">") + groupNumber;
        }
    }
}
