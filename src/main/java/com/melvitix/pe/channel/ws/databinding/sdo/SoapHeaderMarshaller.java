/*
 * Deprecated contract that unmarshals from a Source, given a data argument, and marshals data to a
 * Result.
 */
package com.melvitix.pe.channel.ws.databinding.sdo;

import java.io.IOException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.springframework.oxm.XmlMappingException;

@Deprecated
public interface SoapHeaderMarshaller {
	
	Object unmarshal(Object data, Source src) throws XmlMappingException, IOException;

	void marshal(Object data, Result res) throws XmlMappingException, IOException;

}
