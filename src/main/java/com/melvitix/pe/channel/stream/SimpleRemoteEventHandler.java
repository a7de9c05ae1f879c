/*
 * Builds an Event from a parsed Map and passes it to the event dispatcher. EventType gives the
 * numeric type, EventTarget and EventData fill the event, and the source pairs the channel's
 * "channel.source" attribute with the map's EventSource value.
 */
package com.melvitix.pe.channel.stream;

import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.event.Event;
import com.melvitix.pe.service.event.RemoteEventSource;
import com.melvitix.pe.service.event.support.EventImpl;

import java.util.Map;

public class SimpleRemoteEventHandler extends AbstractRemoteEventHandler {

    protected void handleInternal(Object inData, Channel channel) {
        try {
            Map map = (Map)inData;
            Object eventType = map.get("EventType");
            int type;
            // The type may arrive as a number or as text such as "5"; a missing or non-numeric
            // type throws, and the catch below logs it and drops the event.
            if(eventType instanceof Number){
                type = ((Number)eventType).intValue();
            } else {
                type = Integer.parseInt(eventType.toString());
            }
            Object target = map.get("EventTarget");
            Object data = map.get("EventData");
            Object remoteAddress = channel.getAttribute("channel.source");
            RemoteEventSource source = new RemoteEventSource(remoteAddress,map.get("EventSource"));
            Event event = new EventImpl(source, target, type, data);
            this.dispatch(event);
        } catch (Exception e) {
            this.log.error("invalid event received",e);
        }
    }
    
    protected void dispatch(Event event){
        this.getEventDispatcher().dispatch(event);
    }

}
