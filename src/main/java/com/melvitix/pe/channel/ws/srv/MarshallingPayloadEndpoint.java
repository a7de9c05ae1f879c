package com.melvitix.pe.channel.ws.srv;

import com.melvitix.pe.channel.ws.ServiceManager;

import java.util.Map;

import org.springframework.ws.server.endpoint.AbstractMarshallingPayloadEndpoint;

/**
 * Hands the unmarshalled request Map to the Invoker and returns its response Map for marshalling.
 * A request the marshaller marked as one-way (ServiceManager.ONEWAY) is run without a reply.
 */
public class MarshallingPayloadEndpoint extends AbstractMarshallingPayloadEndpoint {

	private Invoker invoker;

	public void setInvoker(Invoker invoker) {
		this.invoker = invoker;
	}

	protected Object invokeInternal(Object requestObject) throws Exception {
		Map request = (Map) requestObject;
		boolean oneway = request.remove(ServiceManager.ONEWAY) != null;
		Map response = invoker.invoke(request);
		return oneway ? null : response;
	}
}
