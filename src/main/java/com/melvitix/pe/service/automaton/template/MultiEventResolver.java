/*
 * Turns one request into several events, driven by the context entry named by keyName, which must
 * be set through setKeyName before createEvents runs. A List value must hold Maps: each map gets
 * the remaining context data merged into it and becomes one event. Any other value is read as a
 * string array, and each element becomes one event whose keyName entry is that element. Events go
 * onto the queue in source order.
 */
package com.melvitix.pe.service.automaton.template;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.automaton.Event;
import com.melvitix.pe.service.automaton.EventQueue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultiEventResolver extends DefaultEventResolver  {
	
	
	private String keyName ;
	
	
	@SuppressWarnings("unchecked")
	protected  void createEvents(String uri,String name,Context context,EventQueue queue) throws PeException{
		if(keyName == null) throw new PeRuntimeException("sm.er.keyName_is_null");
		
		Object data = context.getData(keyName);
		
		if (data instanceof List){
			List dataList = (List) data;
			Map map = context.getDataMap();
			
			// The key is taken out of the data map so the whole list or array is not copied into
			// every event.
			map.remove(keyName);
			
			for (Iterator ite = dataList.iterator(); ite.hasNext();) {
				
				Map eventData = (Map) ite.next();
				
				// This writes into the list element itself, and context entries with the same name
				// replace the element's own values.
				eventData.putAll(map);
				
				Event event = new Event("user",uri,name,eventData);
				if (log.isDebugEnabled())
					log.debug(new StringBuffer("issue event:").append(event)
							.toString());
				queue.put(event);
			}
		}else{	
			// For example, {"a","b"} gives two events, one with keyName=a and one with keyName=b,
			// and each carries the other context entries.
			String[] dataArray = context.getStringArray(keyName);
			Map map = context.getDataMap();

			map.remove(keyName);

			for (int i = 0; i < dataArray.length; ++i) {
				// Each event gets its own copy, so putting the key into one event's data leaves
				// the other events unchanged.
				Map eventData = new HashMap(map);
				eventData.put(keyName, dataArray[i]);

				Event event = new Event("user", uri, name, eventData);

				if (log.isDebugEnabled())
					log.debug(new StringBuffer("issue event:").append(event)
							.toString());

				queue.put(event);
			}
		}

	}
	
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

}
