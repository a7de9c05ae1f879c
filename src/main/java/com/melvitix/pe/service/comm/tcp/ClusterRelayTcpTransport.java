/*
 * Cluster relay that builds one TcpTransport for each registered server, copying the same framing,
 * encoding and timeout settings into every one.
 */
package com.melvitix.pe.service.comm.tcp;

import com.melvitix.pe.service.comm.Transport;

public class ClusterRelayTcpTransport extends AbstractClusterRelayTransport{
	
	private int headLength;
	private int offsetOfLengthField;
	private String type;
	private String encoding;	
	private boolean headIncluded;
	private int timeout = 0;
	
	/**
	 * Settings are copied when the transport is built, so later setter calls affect only servers
	 * registered afterwards.
	 */
	protected Transport createTransport(String host,Integer port){
		TcpTransport client = new TcpTransport();
		client.setHost(host);
		client.setPort(port.intValue());
		client.setHeadLength(headLength);
		client.setOffsetOfLengthField(offsetOfLengthField);
		client.setTimeout(timeout);
		client.setType(type);
		client.setEncoding(encoding);
		client.setHeadIncluded(headIncluded);
		return client;
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public void setHeadIncluded(boolean headIncluded) {
		this.headIncluded = headIncluded;
	}
	public void setHeadLength(int headLength) {
		this.headLength = headLength;
	}
	public void setOffsetOfLengthField(int offsetOfLengthField) {
		this.offsetOfLengthField = offsetOfLengthField;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	public void setType(String type) {
		this.type = type;
	}
}
