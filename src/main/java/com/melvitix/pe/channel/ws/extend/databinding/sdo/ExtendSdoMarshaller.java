/*
 * Supplies the SDO steps of the base marshaller, looking up each scope's ExtendSdoObjectFactory
 * through the service manager. Outgoing maps become data objects created for the alias, filled by
 * the converter and saved as the alias element. Incoming XML is loaded and turned back into a map.
 */
package com.melvitix.pe.channel.ws.extend.databinding.sdo;

import com.melvitix.pe.channel.ws.ServiceManager;
import com.melvitix.pe.channel.ws.databinding.sdo.AbstractSdoMarshaller;
import com.melvitix.pe.channel.ws.extend.ExtendServiceManager;

import commonj.sdo.DataObject;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.springframework.oxm.UnmarshallingFailureException;

public class ExtendSdoMarshaller extends AbstractSdoMarshaller {

	/**
	 * The check runs before the superclass stores the manager, so a rejected manager is never
	 * stored.
	 */
	public void setServiceManager(ServiceManager serviceManager) {
		if (!(serviceManager instanceof ExtendServiceManager)) {
			throw new IllegalArgumentException(
					"ServiceManager must implemented interface "
							+ ExtendServiceManager.class.getName());
		}
		super.setServiceManager(serviceManager);
	}

	protected DataObject toSdo(String scope, QName alias, Map data) {
		ExtendSdoObjectFactory factory = ((ExtendServiceManager) getServiceManager())
				.getSdoFactory(scope);
		DataObject sdo = factory.createDataObject(alias);
		factory.toSdo(sdo, data);
		return sdo;
	}

	protected Map toMap(String scope, XMLStreamReader r) {
		ExtendSdoObjectFactory factory = ((ExtendServiceManager) getServiceManager())
				.getSdoFactory(scope);
		try {
			DataObject sdo = factory.load(r);
			Map map = factory.toData(sdo);
			return map;
		} catch (IllegalStateException e) {
			throw new UnmarshallingFailureException(e.getMessage(), e);
		} catch (XMLStreamException e) {
			throw new UnmarshallingFailureException(e.getMessage(), e);
		}
	}

	protected void writeSdoToXml(String scope, QName alias, DataObject sdo,
			XMLStreamWriter writer) throws XMLStreamException {
		ExtendSdoObjectFactory factory = ((ExtendServiceManager) getServiceManager())
				.getSdoFactory(scope);
		factory.save(alias, sdo, writer);
	}

}
