/*
 * Keeps a two-way map between QNames and string identities, filled from Properties whose keys are
 * QName strings in QName.valueOf form and whose values are identities.
 */
package com.melvitix.pe.channel.ws;

import com.melvitix.pe.core.PeRuntimeException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

public class DefaultQNameMapping implements QNameMapping {
	private Map<QName,String> mapping=new HashMap<QName,String>();
	private Map<String,QName> reverseMapping =new HashMap<String,QName>();
	/**
	 * key: QName string value:identity
	 * @param mapping
	 */
	public void setMapping(Properties mapping) {
		Enumeration<?> names=mapping.propertyNames();
		while(names.hasMoreElements()){
			String qname=(String)names.nextElement();
			String id=mapping.getProperty(qname);
			QName q=QName.valueOf(qname);
			// A QName mapped twice fails, for example when setMapping is called again with a name
			// it already holds; entries added before the exception stay in place.
			if(this.mapping.put(q, id)!=null)
				throw new PeRuntimeException("repeated defintion:"+q);
			// Two QNames that share one identity also fail, which keeps toQName unambiguous.
			if(this.reverseMapping.put(id, q)!=null)
				throw new PeRuntimeException("repeated defintion:"+id);
		}
	}

	public String toIdentity(QName name) {
		String id=this.mapping.get(name);
		return id;
	}

	public QName toQName(String identity) {
		QName q=this.reverseMapping.get(identity);
		return q;
	}

}
