/*
 * Plugs an SdoConverter and an SdoObjectFactory into the marshalling steps. Writing builds an
 * empty SDO for the element through the factory, fills it from the map via the converter and saves
 * it as XML. Reading loads an SDO from the stream and converts it back to a map. Both setters must
 * be called before any conversion.
 */
package com.melvitix.pe.channel.ws.databinding.sdo;

import commonj.sdo.DataObject;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.springframework.oxm.UnmarshallingFailureException;

@SuppressWarnings("unchecked")
public class SdoMarshaller extends AbstractSdoMarshaller {
	protected SdoConverter converter;

	protected SdoObjectFactory sdoObjectFactory;

	public void setSdoObjectFactory(SdoObjectFactory sdoObjectFactory) {
		this.sdoObjectFactory = sdoObjectFactory;
	}
	
	/**
	 * 提供SdoConverter转换器，用以在java map对象和sdo对象之间进行转换
	 * @param conv
	 */
	public void setConverter(SdoConverter conv) {
		this.converter = conv;
	}
	
	@Override
	protected DataObject toSdo(String scope,QName alias, Map data) {
		DataObject sdo = sdoObjectFactory.createDataObject(scope,alias);
		converter.toSdo(data, sdo);
		// The factory-created object is returned after the converter has filled it.
		return sdo;
	}

	@Override
	protected Map toMap(String scope, XMLStreamReader reader) {
		try{
			DataObject sdo = SdoUtils.load(scope, reader);
			Map map = converter.toData(sdo);
			return map;
		}catch(XMLStreamException e) {
			// Stream errors surface as Spring's unmarshalling exception, keeping the cause.
			throw new UnmarshallingFailureException(e.getMessage(), e);
		}
	}

	@Override
	protected void writeSdoToXml(String scope,QName alias, DataObject sdo, XMLStreamWriter writer) 
			throws XMLStreamException {
		SdoUtils.save(scope,alias, sdo, writer);
	}
	
}
