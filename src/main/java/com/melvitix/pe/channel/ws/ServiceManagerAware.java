/*
 * Callback through which a component receives the ServiceManager it consults.
 */
package com.melvitix.pe.channel.ws;

public interface ServiceManagerAware {
	public void setServiceManager(ServiceManager serviceManager);
}
