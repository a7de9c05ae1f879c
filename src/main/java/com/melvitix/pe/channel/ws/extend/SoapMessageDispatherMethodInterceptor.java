/*
 * Method interceptor that does the same MDC work as ExtendSoapMessageDispatcher around a proxied
 * dispatcher. Only calls to receive are handled. For those, the first SOAP body element's QName is
 * mapped to a transaction code and stored under keyName while the call proceeds.
 */
package com.melvitix.pe.channel.ws.extend;

import com.melvitix.pe.channel.ws.QNameMapping;

import javax.xml.namespace.QName;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.slf4j.MDC;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;

/**
 * 以AOP的方式实现{@link ExtendSoapMessageDispatcher}中的处理逻辑：在receive调用期间将交易码放入MDC。
 */
public class SoapMessageDispatherMethodInterceptor implements MethodInterceptor {

	private QNameMapping identityMapping;
	private String keyName = "WS_Trans";

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public void setIdentityMapping(QNameMapping identityMapping) {
		this.identityMapping = identityMapping;
	}

	public Object invoke(MethodInvocation methodInvocation) throws Throwable {
		// Records whether this call put a value, so the finally block removes only a key it set
		// itself.
		boolean flag=false;
		// Calls to any other method proceed with no MDC change.
		if (methodInvocation.getMethod().getName().equals("receive")) {
			// Requires the first argument of receive to be a MessageContext whose request is an
			// AxiomSoapMessage.
			MessageContext messageContext = (MessageContext) methodInvocation
					.getArguments()[0];
			AxiomSoapMessage message = (AxiomSoapMessage) messageContext
					.getRequest();
			SOAPEnvelope env = message.getAxiomMessage().getSOAPEnvelope();
			if (env != null) {
				SOAPBody body = env.getBody();
				if (body != null) {
					OMElement element = body.getFirstElement();
					if (element != null) {
						QName q = element.getQName();
						String transCode = this.identityMapping.toIdentity(q);
						MDC.put(this.keyName, transCode);
						flag=true;
					}
				}

			}
		}
		try {
			Object result=methodInvocation.proceed();
			return result;
		} catch (Throwable e) {
			// Rethrows the exception unchanged, so callers see the original one.
			throw e;
		} finally {
			if(flag){
				MDC.remove(this.keyName);
			}
		}
		
	}
}
