/*
 * Forwards each of three call forms to the Handler given by setHandler through a fresh RMIChannel,
 * then casts the channel's response to the argument's type. That Handler must set a response of
 * the matching type, or the cast throws ClassCastException.
 */
package com.melvitix.pe.channel.stream.rmi;

import com.melvitix.pe.channel.stream.rmiservice.RMIServiceHandler;
import com.melvitix.pe.service.comm.Handler;

import java.util.Map;

public class SimpleRMIServiceHandler implements RMIServiceHandler {
	
	private Handler handler;

	public byte[] call(byte[] request) throws Exception {

		RMIChannel rmiChannel = new RMIChannel(request);
		
		handler.handle(rmiChannel);
		
		return (byte[]) rmiChannel.getResponse();
	}

	public String call(String request) throws Exception {

		RMIChannel rmiChannel = new RMIChannel(request);
		
		handler.handle(rmiChannel);
		
		return (String) rmiChannel.getResponse();
	}

	public Map call(Map request) throws Exception {

		RMIChannel rmiChannel = new RMIChannel(request);
		handler.handle(rmiChannel);
		return (Map) rmiChannel.getResponse();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
