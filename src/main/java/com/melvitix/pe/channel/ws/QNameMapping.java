/*
 * Converts between a QName and a string identity. QNAME is the map key under which request data
 * holds its service QName.
 */
package com.melvitix.pe.channel.ws;

import javax.xml.namespace.QName;

public interface QNameMapping {
	public static final String QNAME = "QNameMapping.current";

	public String toIdentity(QName qName);

	public QName toQName(String identity);
}
