package com.melvitix.pe.cache.sync;

import com.melvitix.pe.service.event.Event;
import com.melvitix.pe.service.event.EventDispatcher;
import com.melvitix.pe.service.event.EventListener;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Listener receives cache sync requests from CacheSyncService which sends events triggered by other nodes
 * 
 * 
 */
public class CacheSyncEventListener implements EventListener {
	private String id;

	private EventDispatcher dispatcher;

	protected Log log = LogFactory.getLog(getClass());

	private CacheSyncServiceRegistry cacheSyncServiceRegistry;

	public void setCacheSyncServiceRegistry(
			CacheSyncServiceRegistry cacheSyncServiceRegistry) {
		this.cacheSyncServiceRegistry = cacheSyncServiceRegistry;
	}

	public Object getId() {
		return id;
	}

	public void setId(Object obj) {
		id = (String) obj;
		if (dispatcher != null) {
			dispatcher.register(this);
		}
	}

	/**
	 * Injecting the dispatcher also registers this listener with it, or setId does once the id
	 * is known.
	 */
	public void setEventDispatcher(EventDispatcher dispatcher) {
		this.dispatcher = dispatcher;
		if (id != null) {
			dispatcher.register(this);
		}
	}

	/**
	 * Event data must be a Map. Its "CachedDataId" entry selects the service, and the whole map is
	 * passed on as the filter. Ids with no bound service are ignored. The return value is always
	 * null.
	 */
	public Event post(Event event) {
		Object object = event.getData();
		Map requestMap = (Map) object;

		String cachedDataId = (String) requestMap.get("CachedDataId");

		if (log.isDebugEnabled()) {
			log.debug("event syncRule:" + event);
		}

		// A missing id fails here, since ConcurrentHashMap rejects null keys.
		CacheSyncService syncService = cacheSyncServiceRegistry
			.getService(cachedDataId);
		if (syncService != null) {
			syncService.setDirtyFlag(requestMap);
		}
		return null;
	}
}
