/*
 * Creates SDO objects for element names within a scope, and records or looks up the type each
 * element maps to.
 */
package com.melvitix.pe.channel.ws.databinding.sdo;

import commonj.sdo.DataObject;

import javax.xml.namespace.QName;

public interface SdoObjectFactory {	
	
	DataObject createDataObject(String scope,QName fqElement);

	QName setElement2Type(String scope,QName fqElement, QName fqType);

	QName getTypeByElement(String scope,QName fqElement);
	
}
