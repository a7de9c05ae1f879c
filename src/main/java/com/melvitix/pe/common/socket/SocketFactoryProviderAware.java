/*
 * Lets a SocketFactoryProvider be injected into beans that open client sockets, such as
 * SocketBean.
 */
package com.melvitix.pe.common.socket;

public interface SocketFactoryProviderAware {

	void setSocketFactoryProvider(SocketFactoryProvider socketFactory);
	
}
