/*
 * Lets a provider be injected into beans that build server sockets, such as ServerSocketBean.
 */
package com.melvitix.pe.common.socket;

public interface ServerSocketFactoryProviderAware {

	void setServerSocketFactoryProvider(ServerSocketFactoryProvider serverSocketFactory);
	
}
