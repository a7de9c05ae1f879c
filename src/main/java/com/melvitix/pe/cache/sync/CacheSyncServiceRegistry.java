/*
 * Maps each bound cache sync service by its cached data id, so sync events can be routed to the
 * right cache. The bind and unbind callbacks ignore their properties map.
 */
package com.melvitix.pe.cache.sync;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This registry registers CacheSyncService
 * 
 * 
 */
public class CacheSyncServiceRegistry {
	protected Log log = LogFactory.getLog(getClass());

	private ConcurrentHashMap cacheSyncServices = new ConcurrentHashMap();

	public CacheSyncService getService(String id) {
		return (CacheSyncService) cacheSyncServices.get(id);
	}

	public void onBind(CacheSyncService service, Map properties) {
		if (log.isDebugEnabled()) {
			log.debug("bind:" + service);
		}
		String id = service.getCachedDataId();
		// A null id makes ConcurrentHashMap throw NullPointerException. A second service with the
		// same id replaces the first.
		cacheSyncServices.put(id, service);
	}

	public void onUnbind(CacheSyncService service, Map properties) {
		if (log.isDebugEnabled()) {
			log.debug("unbind:" + service);
		}
		String id = service.getCachedDataId();
		// Removes whatever is stored under the id, even when another service has replaced this
		// one.
		cacheSyncServices.remove(id);
	}
}
