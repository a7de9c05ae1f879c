package com.melvitix.pe.dynamic.channel.ws;

import com.melvitix.pe.channel.ws.QNameMapping;
import com.melvitix.pe.channel.ws.extend.DefaultExtendServiceManager;

import javax.xml.namespace.QName;

/**
 * A service manager (&lt;ws:dsm&gt;) whose services all run one transaction: as a QNameMapping it
 * maps every element of its service definitions to identityValue.
 */
public class DynamicServiceManager extends DefaultExtendServiceManager implements QNameMapping {

	private String identityValue;

	public void setIdentityValue(String identityValue) {
		this.identityValue = identityValue;
	}

	/**
	 * identityValue for an element one of the services defines, else null.
	 */
	public String toIdentity(QName qName) {
		return getServiceId(qName) != null ? identityValue : null;
	}

	/**
	 * Always null: one identity stands for every element, so none can be chosen.
	 */
	public QName toQName(String identity) {
		return null;
	}
}
