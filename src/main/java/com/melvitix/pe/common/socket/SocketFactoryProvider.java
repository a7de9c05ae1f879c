/*
 * Supplies the SocketFactory that SocketBean uses to open outbound connections.
 */
package com.melvitix.pe.common.socket;

import javax.net.SocketFactory;

public interface SocketFactoryProvider {

	public SocketFactory getSocketFactory();
}
