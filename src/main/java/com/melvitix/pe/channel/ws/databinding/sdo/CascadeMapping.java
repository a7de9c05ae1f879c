/*
 * Builds SDO objects for SdoConverter, using an explicit type when the data map carries one and
 * otherwise deferring to SdoConverter.CASCADE; every other mapping step is passed to that delegate
 * unchanged.
 */
package com.melvitix.pe.channel.ws.databinding.sdo;

import commonj.sdo.DataObject;
import commonj.sdo.Property;

import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CascadeMapping implements SdoConverter.Mapping {

	static final Log log = LogFactory.getLog(CascadeMapping.class);

	private SdoConverter.Mapping delegate = SdoConverter.CASCADE;

	public DataObject createObject(Map data, DataObject parent,
			Property property) {
		// A TypeDefinition stored under "<!--TYPE-->" wins over the property-based choice: the
		// object is created in its service scope with the QName built from its namespace and type
		// name, and parent and property are ignored.
		TypeDefinition typeDef = (TypeDefinition) data.get("<!--TYPE-->");
		if (typeDef != null) {
			return SdoUtils.createDataObjectDirectly(typeDef.getService(),
					new QName(typeDef.getNamespace(), typeDef.getType()));
		} else {
			return delegate.createObject(data, parent, property);
		}
	}

	public Map getSdoMap(String scope, Map data, Stack stack) {
		return delegate.getSdoMap(scope, data, stack);
	}

	public Object getSdoValue(String scope, Map data, Stack stack) {
		return delegate.getSdoValue(scope, data, stack);
	}

	public void setDataMap(String scope, Map data, Map sdoMap, Stack stack) {
		delegate.setDataMap(scope, data, sdoMap, stack);
	}

	public void setDataValue(String scope, Map data, Object value, Stack stack) {
		delegate.setDataValue(scope, data, value, stack);

	}

}
