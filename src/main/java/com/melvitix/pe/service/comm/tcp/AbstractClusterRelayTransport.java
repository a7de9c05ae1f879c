/*
 * Spreads submit calls over a set of servers that announce themselves through register(). Each
 * registered id keeps one transport, built once by the subclass's createTransport, and a timestamp
 * that every register call refreshes. On each submit, entries not refreshed within cacheTimeout
 * are removed under the map's lock and the survivors are picked round-robin. The chosen
 * transport's submit then runs outside the lock.
 */
package com.melvitix.pe.service.comm.tcp;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractClusterRelayTransport implements Transport{
	/**
	 * Maps server id to Item; all reads and writes synchronize on this map.
	 */
	private Map items;
	/**
	 * Milliseconds an entry stays usable after its last register call.
	 */
	private long cacheTimeout = 3000;
	/**
	 * Grows on every selection and drives the round-robin index.
	 */
	private long requestCount = 0;
	private Log log = LogFactory.getLog(this.getClass());
	
	public AbstractClusterRelayTransport(){
		this.items = new HashMap();
	}
	
	/**
	 * Only the selection is locked; the request itself runs concurrently on the chosen transport.
	 */
	public Object submit(Object data) throws CommunicationException{
		Transport client = selectTransport();
		return client.submit(data);
	}	
	
	// drops servers not registered within cacheTimeout, then picks one round-robin
	private Transport selectTransport() throws PeRuntimeException{
		synchronized(items){
			Object[] keys = items.keySet().toArray();
			// With no entries at all this throws before sweeping, and it throws again below if the
			// sweep removes every entry.
			if(keys != null && keys.length > 0){
				for(int i=0; i<keys.length; i++){
					Item item = (Item)items.get(keys[i]);
					if(item != null){
	            	   if(System.currentTimeMillis() - item.timestamp > cacheTimeout){
	            		   items.remove(keys[i]);
	            	   }
	               }
				}
			}else
				throw new PeRuntimeException("No_Available_Servers");
			
			keys = items.keySet().toArray();
			if(keys != null && keys.length > 0){
				// Example: three live servers and requestCount 7 give index 7 % 3 = 1; HashMap key
				// order can change as entries come and go, so the rotation is by position, not by
				// server.
				Item item = (Item)items.get(keys[(int)(requestCount % keys.length)]);
				requestCount++;
				if(log.isDebugEnabled())
					log.debug(new StringBuffer("using: ")
						.append(item).toString());
				return item.transport;
			}else
				throw new PeRuntimeException("No_Available_Servers");
		}
	}
	
	protected abstract Transport createTransport(String host,Integer port);
	
    /**
     * A known id only gets a new timestamp, so a changed ip or port for that id is ignored until
     * its entry expires.
     */
    public void register(String id, String ip, Integer port ){
    	if(log.isDebugEnabled())
    		log.debug(new StringBuffer("Id:")
    			.append(id).append(" Ip:").append(ip).append(" Port:").append(port).toString());
    	synchronized(items){
	        Item item = (Item)items.get(id);
	        if(item != null){
	        	item.setTimestamp(System.currentTimeMillis());
	        }
	        else{
	        	item = new Item();
	        	item.setId(id);
	        	item.setTimestamp(System.currentTimeMillis());
	        	item.setTransport(createTransport(ip,port));
	        	items.put(id,item);
	        }
    	}
    }
    
    public void setCacheTimeout(long cacheTimeout) {
		this.cacheTimeout = cacheTimeout;
	}
	
    /**
     * Bundles a server's id, its last registration time and its transport.
     */
    private class Item{
    	private String id;
    	private long timestamp;
    	private Transport transport;
		
    	public void setId(String id) {
			this.id = id;
		}
    	
		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}
				
		public void setTransport(Transport transport) {
			this.transport = transport;
		}
		
		public String toString(){
			return new StringBuffer("Item(")
				.append(this.id).append(",").append(this.transport).append(")").toString();
		}
    }
}
