/*
 * Reads and writes one SOAP header per operation as SDO and exchanges it with the caller as a map.
 * Both directions take the operation alias from the request map under the key
 * QNameMapping.current. They then ask the service manager for the header element and the service
 * id, and use the SDO factory of that scope. serverSide picks the header: a server reads the input
 * header and writes the output header, and a client does the reverse. The header map sits in the
 * request map under headerName, or under the header's local name when headerName is unset.
 */
package com.melvitix.pe.channel.ws.extend.databinding.sdo;

import com.melvitix.pe.channel.ws.ServiceManager;
import com.melvitix.pe.channel.ws.ServiceManagerAware;
import com.melvitix.pe.channel.ws.databinding.sdo.SoapHeaderMarshaller;
import com.melvitix.pe.channel.ws.extend.ExtendServiceManager;
import com.melvitix.pe.channel.ws.support.DelegatingStreamWriter;
import com.melvitix.pe.util.xml.XMLUtils;

import commonj.sdo.DataObject;

import java.io.IOException;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.oxm.MarshallingFailureException;
import org.springframework.oxm.UnmarshallingFailureException;
import org.springframework.oxm.XmlMappingException;
import org.springframework.util.xml.StaxUtils;

public class DefaultSoapHeaderMarshaller implements
        SoapHeaderMarshaller, ServiceManagerAware {
    private Log logger = LogFactory
            .getLog(DefaultSoapHeaderMarshaller.class);

    private ServiceManager serviceManager;	
	private boolean serverSide;


	private String headerName; 

	/**
	 * Only an ExtendServiceManager is accepted, because both directions cast the manager to reach
	 * the SDO factories.
	 */
	public void setServiceManager(ServiceManager serviceManager) {
	    if (serviceManager instanceof ExtendServiceManager) {
	        this.serviceManager = serviceManager;
	    } else {
	        throw new IllegalArgumentException(serviceManager.getClass()
	                .getName()
	                + " is not " + ExtendServiceManager.class.getName());
	    }
	}

	public Object unmarshal(Object requestData, Source source)
			throws XmlMappingException, IOException {

		if (StaxUtils.isStaxSource(source)) {
			XMLStreamReader r = StaxUtils.getXMLStreamReader(source);		
					
			Map data = (Map)requestData;
			QName alias = (QName)data.get("QNameMapping.current");	
			QName headerQName = serverSide ? serviceManager.getSoapInputHeader(alias) : 
											 serviceManager.getSoapOutputHeader(alias);		
			// When the operation has no header, nothing is read, null is returned and the request
			// map is left unchanged.
			if (headerQName == null) {				
				return null;
			}						
			
			try {
				// skip to the first element, then step past it to the header content
				while (r.next() != XMLStreamReader.START_ELEMENT);				
				r.nextTag();
								
				if (logger.isDebugEnabled())
					logger.debug("soap header:" + r.getName());						
			
				String scope = serviceManager.getServiceId(alias);	
				if (scope == null)
					throw new IllegalStateException("service id is null for " + alias);			
				ExtendSdoObjectFactory sdoFactory = ((ExtendServiceManager)serviceManager).getSdoFactory(scope);
						
				DataObject sdo = sdoFactory.load(r);
				
				Map map = sdoFactory.toData(sdo);
				
				// The header map is stored in the request map and also returned. For example,
				// header {urn:x}Auth with no headerName is stored under the key Auth.
				if (getHeaderName(alias) != null) {
					data.put(getHeaderName(alias), map);
				} else {
					data.put(headerQName.getLocalPart(), map);
				}
				return map;
			} catch (XMLStreamException e) {				
				throw new UnmarshallingFailureException("sdo unmarshing error", e);
			}
		} else {
			throw new UnsupportedOperationException("just support StaxSource.");
		}
	}


	public void marshal(Object graph, Result result) throws XmlMappingException,
			IOException {
		// Nothing is written when the graph is null, the alias is missing or the operation has no
		// header.
		if (graph == null)
			return;
		
		Map requestData = (Map)graph;
		QName alias = (QName)requestData.get("QNameMapping.current");
		if (alias == null)
			return;
		
		QName headerQName = serverSide ? serviceManager.getSoapOutputHeader(alias) : 
		 							     serviceManager.getSoapInputHeader(alias);		
		
		if (headerQName == null)
			return;			
		
		final String scope = serviceManager.getServiceId(alias);			
		if (getHeaderName(alias) != null) {
			// Takes the header's sub-map using the same key rule that unmarshal stores it under. A
			// missing entry yields null, which is passed to toSdo as the value.
			requestData = (Map)requestData.get(getHeaderName(alias));
		} else {
			requestData = (Map)requestData.get(headerQName.getLocalPart());	
		}
		ExtendSdoObjectFactory sdoFactory = ((ExtendServiceManager)serviceManager).getSdoFactory(scope);
		
		// The header element must be known to the scope's factory or createDataObject throws
		// IllegalStateException. This happens outside the try, so that exception is not wrapped.
		DataObject sdo = sdoFactory.createDataObject(headerQName);			
		sdoFactory.toSdo(sdo, requestData);

		try {
			XMLStreamWriter xmlStreamWriter;
			if (StaxUtils.isStaxResult(result)) {				
				xmlStreamWriter = StaxUtils.getXMLStreamWriter(result);
			} else {
				xmlStreamWriter = new DelegatingStreamWriter();
			}
            
            ExSDOUtils.save(sdoFactory, headerQName, sdo, xmlStreamWriter);                
            // The writer is flushed before the copy below, so the copy starts only after all
            // pending output has been pushed through the writer.
            xmlStreamWriter.flush();
            
            // non-StAX results are filled from the buffered writer
            if (xmlStreamWriter instanceof DelegatingStreamWriter) {
            	DelegatingStreamWriter w = (DelegatingStreamWriter)xmlStreamWriter;
                XMLUtils.transform(w.getSource(), result);
            }                       
		} catch (Exception e) {
            throw new MarshallingFailureException("sdo marshing error", e);
        }
	}

	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	public void setServerSide(boolean serverSide) {
		this.serverSide = serverSide;
	}


    /**
     * Ignores the alias and returns the single configured name; an override can give each
     * operation its own key.
     */
    protected String getHeaderName(QName alias) {
        return headerName;
    }
    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

}
