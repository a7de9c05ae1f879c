/*
 * Cluster relay that builds one SimpleXMLTcpTransport for each registered server, using the shared
 * timeout and end tag name.
 */
package com.melvitix.pe.service.comm.tcp;

import com.melvitix.pe.service.comm.Transport;

public class ClusterXMLTcpTransport extends AbstractClusterRelayTransport{
	private int timeout = 0;
	private String endTagName;
	
	protected Transport createTransport(String host,Integer port){
		SimpleXMLTcpTransport client = new SimpleXMLTcpTransport();
		client.setHost(host);
		client.setPort(port.intValue());
		client.setTimeout(timeout);
		client.setEndTagName(endTagName);
		return client;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setEndTagName(String endTagName) {
		this.endTagName = endTagName;
	}
}
