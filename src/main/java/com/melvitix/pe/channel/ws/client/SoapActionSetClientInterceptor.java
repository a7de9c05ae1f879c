/*
 * Client interceptor that sets the SOAPAction of outgoing requests from the ServiceManager's
 * mapping for the requested operation. handleRequest takes the operation QName from the payload's
 * "QNameMapping.current" entry and, when that is absent, from the first element of the SOAP body.
 * A delegating message is unwrapped first; Axiom and SAAJ messages are handled, and others pass
 * unchanged. afterPropertiesSet fills in the ServiceManager from the application context when none
 * was injected, so it must run before any request.
 */
package com.melvitix.pe.channel.ws.client;

import com.melvitix.pe.channel.ws.MessagePayloadAware;
import com.melvitix.pe.channel.ws.ServiceManager;
import com.melvitix.pe.channel.ws.SoapMessageDelegator;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPMessage;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.client.WebServiceClientException;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;
import org.springframework.ws.soap.saaj.SaajSoapMessage;

/**
 * @class SoapActionSetClientInterceptor
 * @description 设置出参的SoapAction
 */
public class SoapActionSetClientInterceptor implements ClientInterceptor,
		ApplicationContextAware, InitializingBean {

	private ServiceManager serviceManager;
	private ApplicationContext applicationContext;
	
	public boolean handleRequest(MessageContext messageContext)
			throws WebServiceClientException {
		WebServiceMessage msg = messageContext.getRequest();
		QName qname = null;
		if (msg instanceof MessagePayloadAware) {
			Object payload = ((MessagePayloadAware) msg).getPayload();
			if (payload != null && payload instanceof Map) {
				// The payload QName wins over the body element, which matters when the body's root
				// name differs from the mapped operation.
				qname = (QName)((Map<?,?>) payload).get("QNameMapping.current");
			}
		}
		if (msg instanceof SoapMessageDelegator) {
			msg = ((SoapMessageDelegator) msg).getDelegator();
		}
		if (msg instanceof AxiomSoapMessage) {
			AxiomSoapMessage amsg = (AxiomSoapMessage)msg;
			if (qname == null) {
				SOAPMessage message = amsg.getAxiomMessage();
				SOAPBody body = message.getSOAPEnvelope().getBody();
				OMElement ele = body.getFirstElement();
				// An empty body leaves qname null, and then no action is looked up or set.
				if (ele != null) {
					qname = ele.getQName();
				}
			}
			String soapAction = qname == null ? null : serviceManager.getSoapAction(qname);
			// A null mapping leaves whatever SOAPAction the message already had.
			if (soapAction != null) {
				amsg.setSoapAction(soapAction);
			}
		} else if (msg instanceof SaajSoapMessage) {
			SaajSoapMessage smsg = (SaajSoapMessage)msg;
			if (qname == null) {
				javax.xml.soap.SOAPMessage message = smsg.getSaajMessage();
				try {
					Iterator<?> children = message.getSOAPBody().getChildElements();
					if (children.hasNext()) {
						Node ele = (Node) children.next();
						// The first child's namespace and local name form the QName; a
						// SOAPException while reading the body is ignored, leaving the action
						// unset.
						qname = new QName(ele.getNamespaceURI(), ele.getLocalName());
					}
				} catch (SOAPException e) {
				}
			}
			if (qname != null) {
				String soapAction = serviceManager.getSoapAction(qname);
				if (soapAction != null) {
					smsg.setSoapAction(soapAction);
				}
			}
		}
		// Always true: a missing action never blocks sending.
		return true;
	}

	public boolean handleResponse(MessageContext messageContext)
			throws WebServiceClientException {
		return true;
	}

	public boolean handleFault(MessageContext messageContext)
			throws WebServiceClientException {
		return true;
	}

	public void afterCompletion(MessageContext messageContext, Exception ex)
			throws WebServiceClientException {
	}

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

	public void afterPropertiesSet() throws Exception {
		if (serviceManager == null) {
			Collection<ServiceManager> beans = applicationContext.getBeansOfType(ServiceManager.class).values();
			// Exactly one ServiceManager bean is accepted; zero or several fail startup with the
			// count in the message, e.g. "count ServiceManager: 2".
			if (beans.size() == 1) {
				serviceManager = beans.iterator().next();
			} else {
				throw new IllegalStateException("count ServiceManager: " + beans.size());
			}
		}
	}

	/**
	 * @param serviceManager the serviceManager to set
	 */
	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}
}
