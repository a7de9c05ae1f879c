/*
 * Turns a Map request on an RMIChannel into an Event and passes it to the EventDispatcher, which
 * setEventDispatcher must supply before handle runs. The type, target, data and source come from
 * the EventType, EventTarget, EventData and EventSource keys. The channel's channel.source
 * attribute is paired with EventSource as the event's source. No response is set on the channel.
 */
package com.melvitix.pe.channel.stream.rmi;

import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.comm.Handler;
import com.melvitix.pe.service.event.Event;
import com.melvitix.pe.service.event.EventDispatcher;
import com.melvitix.pe.service.event.RemoteEventSource;
import com.melvitix.pe.service.event.support.EventImpl;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteEventHandler implements Handler {
	
	protected Log log = LogFactory.getLog(getClass());
	
	private EventDispatcher eventDispatcher;
	
	public void handle(Channel channel) throws Exception {
		
		RMIChannel rmiChannel = (RMIChannel) channel;
		
		Object request = rmiChannel.getRequest();
		
		if(request instanceof Map){
			
			Map map = (Map) request;
			
			Object eventType = map.get("EventType");
			
			int type;
			
			// Integer 3 and "3" both give type 3; "3.0" throws NumberFormatException, and a
			// missing EventType throws NullPointerException at toString.
			if(eventType instanceof Number){
				
				type = ((Number)eventType ).intValue();
			}else{
				
				type = Integer.parseInt(eventType.toString());
			}
			
			Object target = map.get("EventTarget");
			
			Object data = map.get("EventData");
			
			Object remoteAddress = channel.getAttribute("channel.source");
			
			RemoteEventSource source = new RemoteEventSource(remoteAddress,map.get("EventSource"));
			
			Event event = new EventImpl(source,target,type,data);
			
			eventDispatcher.dispatch(event);
		}else{
			
			// Only Map requests can carry the event keys, so any other type is rejected.
			throw new Exception("pe.rmi.invalid_request_data");
		}
	}
	
	public void setEventDispatcher(EventDispatcher dispatcher){
		
		this.eventDispatcher = dispatcher;
	}
}
