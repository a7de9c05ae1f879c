package com.melvitix.pe.channel.ws.wsdl;

import com.melvitix.pe.channel.ws.soap.addressing.client.WSAddressingHead;

/**
 * A WSDL definition that can override the service location and switch WS-Addressing on.
 */
public interface ExtWsdlDefinition {
	/**
	 * The configured location, or null to use the port address of the WSDL.
	 */
	public String getLocation();

	public boolean isUseAddressing();

	public WSAddressingHead getWsAddressingHead();
}
