/*
 * Implements the SDO hook by passing the configured SdoObjectFactory, the bean name and the
 * definition's XSD schemas to SdoUtils; the factory must be set before definitions are injected
 * while SDO is on.
 */
package com.melvitix.pe.channel.ws;

import com.melvitix.pe.channel.ws.databinding.sdo.SdoObjectFactory;
import com.melvitix.pe.channel.ws.databinding.sdo.SdoUtils;

public class DefaultServiceManager extends AbstractServiceManager {
	private SdoObjectFactory sdoObjectFactory;

	public void setSdoObjectFactory(SdoObjectFactory sdoObjectFactory) {
		this.sdoObjectFactory = sdoObjectFactory;
	}
	protected void defineSdoTypes(String serviceBeanName, ServiceDefinition def) {
		SdoUtils.defineSdoTypes(sdoObjectFactory, serviceBeanName, def
				.getSchemaCollection().getXsdSchemas());
	}
}
