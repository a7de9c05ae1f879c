/*
 * Supplies the ServerSocketFactory that ServerSocketBean uses to open listening sockets.
 */
package com.melvitix.pe.common.socket;

import javax.net.ServerSocketFactory;

public interface ServerSocketFactoryProvider {

	public ServerSocketFactory getServerSocketFactory();
}
