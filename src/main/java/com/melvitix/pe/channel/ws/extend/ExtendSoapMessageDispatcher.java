/*
 * Spring-WS SOAP dispatcher that puts a transaction code into the SLF4J MDC while a request is
 * dispatched. The code comes from the first element of the SOAP body, through identityMapping. It
 * is stored under keyName, which defaults to WS_Trans, and removed once super.receive returns or
 * throws.
 */
package com.melvitix.pe.channel.ws.extend;

import com.melvitix.pe.channel.ws.QNameMapping;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.slf4j.MDC;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;
import org.springframework.ws.soap.server.SoapMessageDispatcher;

public class ExtendSoapMessageDispatcher extends SoapMessageDispatcher{
	private QNameMapping identityMapping;
	private String keyName="WS_Trans";

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public void setIdentityMapping(QNameMapping identityMapping) {
		this.identityMapping = identityMapping;
	}

	@Override
	public void receive(MessageContext messageContext) throws Exception {
		// Requires the request to be an AxiomSoapMessage; any other message type fails the cast.
		AxiomSoapMessage message=(AxiomSoapMessage)messageContext.getRequest();
		SOAPEnvelope env=message.getAxiomMessage().getSOAPEnvelope();
		if(env!=null){
			SOAPBody body=env.getBody();
			if(body!=null){
				OMElement element=body.getFirstElement();
				if(element!=null){
					QName q=element.getQName();
					// identityMapping must be set before requests arrive.
					String transCode=identityMapping.toIdentity(q);
					MDC.put(keyName, transCode);
				}
			}
			
		}
		// The key is removed in finally, so an exception from dispatch does not leave it in the
		// thread's MDC.
		try{
			super.receive(messageContext);
		}finally{
			MDC.remove(keyName);
		}
	}
}
