/*
 * Chains Spring-WS endpoint mappings: it asks each mapping in list order and returns the first
 * non-null chain, or null if none matches or no list is set; an exception from any mapping ends
 * the search.
 */
package com.melvitix.pe.channel.ws;

import java.util.List;

import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.EndpointInvocationChain;
import org.springframework.ws.server.EndpointMapping;

public class EndpointMappingProxy implements EndpointMapping{
	private List<EndpointMapping> endpointMappings;
	public EndpointInvocationChain getEndpoint(MessageContext messageContext)
			throws Exception {
		if(endpointMappings!=null){
			for(EndpointMapping em:endpointMappings){
				EndpointInvocationChain endpoint=em.getEndpoint(messageContext);
				if(endpoint!=null)
					return endpoint;
			}
		}
		return null;
	}
	public void setEndpointMappings(List<EndpointMapping> endpointMappings) {
		this.endpointMappings = endpointMappings;
	}
}
