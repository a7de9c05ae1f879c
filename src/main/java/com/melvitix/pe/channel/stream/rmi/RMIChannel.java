package com.melvitix.pe.channel.stream.rmi;

import com.melvitix.pe.service.comm.AbstractChannel;

import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;

/**
 * The channel of one RMI call: it holds the request object (byte[], String or Map) and takes the
 * response object. It has no streams; the RMI handlers read the request and write the response
 * themselves. Attribute channel.source is the calling client's host.
 */
public class RMIChannel extends AbstractChannel {

	private Object request;

	private Object response;

	public RMIChannel(Object request) {
		super(null, null);
		this.request = request;
		try {
			setAttribute("channel.source", RemoteServer.getClientHost());
		} catch (ServerNotActiveException e) {
			// not called through RMI: no client host
		}
	}

	public Object getRequest() {
		return request;
	}

	public Object getResponse() {
		return response;
	}

	public void setResponse(Object response) {
		this.response = response;
	}
}
