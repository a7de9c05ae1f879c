package com.melvitix.pe.channel.ws.wsdl;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;

/**
 * Normalises a WSDL definition in place.
 */
public interface WSDLUnifier {
	/**
	 * @return true when the definition was changed
	 */
	public boolean unify(Definition definition) throws WSDLException;
}
