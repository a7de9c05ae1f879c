/*
 * Keeps an element-to-type registry and creates DataObjects for elements by first resolving their
 * type. The registry is a single ConcurrentHashMap shared by every scope, since the scope argument
 * is not used in lookups.
 */
package com.melvitix.pe.channel.ws.databinding.sdo;

import commonj.sdo.DataObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultSdoObjectFactory implements SdoObjectFactory {
	protected static Log logger = LogFactory
			.getLog(DefaultSdoObjectFactory.class);

	protected Map<QName, QName> element2Type = new ConcurrentHashMap<QName, QName>();

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvitix.pe.channel.ws.databinding.sdo.SdoObjectFactory#setElement2Type(java.lang.String,
	 *      javax.xml.namespace.QName, javax.xml.namespace.QName)
	 */
	public QName setElement2Type(String scope, QName element, QName type) {
		// Returns the previous type for the element, or null; the debug log calls it a re-mapping
		// only when the old type differs from the new one.
		QName old = element2Type.put(element, type);
		if (logger.isDebugEnabled()) {
			if (old != null && !type.equals(old)) {
				logger.debug("element: " + element + " re-mapping to type: "
						+ type + ", original type: " + old);
			} else {
				logger.debug("element: " + element + " mapping to type: "
						+ type);
			}
		}
		return old;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvitix.pe.channel.ws.databinding.sdo.SdoObjectFactory#getTypeByElement(java.lang.String,
	 *      javax.xml.namespace.QName)
	 */
	public QName getTypeByElement(String scope, QName element) {
		QName q = element2Type.get(element);
		// Unregistered elements resolve to themselves, so createDataObject for an element
		// {urn:a}Head with no entry creates an object of type {urn:a}Head.
		return (q == null) ? element : q;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melvitix.pe.channel.ws.databinding.sdo.SdoObjectFactory#createDataObject(java.lang
	 * .String, javax.xml.namespace.QName)
	 */
	public DataObject createDataObject(String scope, QName element) {
		QName type = getTypeByElement(scope, element);
		return SdoUtils.createDataObjectDirectly(scope, type);
	}

}
