/*
 * Gateway whose template stores the request payload on the outgoing message and runs a
 * SOAPHeaderMarshaller over request and reply headers. For each send, the callback first attaches
 * the payload to MessagePayloadAware messages, then marshals the body, then runs the caller's
 * callback, then writes headers. Header code therefore sees the finished body, and interceptors
 * such as ContentTypeClientInterceptor and SoapActionSetClientInterceptor can read the payload.
 * Replies are unmarshalled and, when a header marshaller is set, read back through it.
 */
package com.melvitix.pe.channel.ws.client;

import com.melvitix.pe.channel.ws.MessagePayloadAware;
import com.melvitix.pe.channel.ws.SOAPHeaderMarshaller;

import java.io.IOException;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.client.core.WebServiceMessageExtractor;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.support.MarshallingUtils;

public class ExtendWebServiceGateway extends WebServiceGateway {

	/**
	 * Both send paths share the same request callback steps; only marshalSendAndReceive also
	 * extracts a reply.
	 */
	private static class ExWebServiceTemplate extends WebServiceTemplate2 {
		
		private SOAPHeaderMarshaller soapHeaderMarshaller;
		
		public ExWebServiceTemplate(WebServiceMessageFactory messageFactory) {
			super(messageFactory);
		}
		
		public Object marshalSendAndReceive(String uri, final Object requestPayload,
				final WebServiceMessageCallback requestCallback) {
			return sendAndReceive(uri, new WebServiceMessageCallback() {
				public void doWithMessage(WebServiceMessage request)
						throws IOException, TransformerException {
					// 在Request Message中保存请求数据
					if (request instanceof MessagePayloadAware) {
						((MessagePayloadAware)request).setPayload(requestPayload);
					}
					// A null payload still reaches the message via setPayload, but it skips body
					// marshalling, the caller's callback and header writing.
					if (requestPayload != null) {
						Marshaller marshaller = getMarshaller();
						if (marshaller == null) {
							throw new IllegalStateException("No marshaller registered. Check configuration of WebServiceTemplate.");
						}
						// 启动marshal
						MarshallingUtils.marshal(marshaller, requestPayload, request);
						// marshal后的callback在marshalling后执行
						if (requestCallback != null) {
							requestCallback.doWithMessage(request);
						}
						//SoapHeader写
						if (soapHeaderMarshaller != null && request instanceof SoapMessage) {
							soapHeaderMarshaller.marshal(requestPayload, (SoapMessage)request);
						}
					}
				}
			}, new WebServiceMessageExtractor() {
				public Object extractData(WebServiceMessage response) throws IOException {
					Unmarshaller unmarshaller = getUnmarshaller();
					// A missing unmarshaller fails the call only after the reply arrives, since
					// extraction runs on the response.
					if (unmarshaller == null) {
						throw new IllegalStateException("No unmarshaller registered. Check configuration of WebServiceTemplate.");
					}
					//启动unmarshal
					Object result = MarshallingUtils.unmarshal(unmarshaller, response);
					//SoapHeader读
					if (soapHeaderMarshaller != null && response instanceof SoapMessage) {
						// Copies the request's current operation QName into a Map result,
						// replacing any value already there, so header unmarshalling and the
						// caller see which operation the reply belongs to.
						if (result instanceof Map && requestPayload instanceof Map) {
							((Map)result).put("QNameMapping.current", ((Map)requestPayload).get("QNameMapping.current"));
						}
						soapHeaderMarshaller.unmarshal(result, (SoapMessage)response);
					}
					
					return result;
				}
			});
		}
		
		/**
		 * One-way send: same request steps as marshalSendAndReceive, with no reply extraction or
		 * header reading.
		 */
		public void marshalSend(String uri, final Object requestPayload,
				final WebServiceMessageCallback requestCallback) {
			send(uri, new WebServiceMessageCallback() {
				public void doWithMessage(WebServiceMessage request)
						throws IOException, TransformerException {
					// 在Request Message中保存请求数据
					if (request instanceof MessagePayloadAware) {
						((MessagePayloadAware)request).setPayload(requestPayload);
					}
					if (requestPayload != null) {
						Marshaller marshaller = getMarshaller();
						if (marshaller == null) {
							throw new IllegalStateException("No marshaller registered. Check configuration of WebServiceTemplate.");
						}
						// 启动marshal
						MarshallingUtils.marshal(marshaller, requestPayload, request);
						// marshal后的callback在marshalling后执行
						if (requestCallback != null) {
							requestCallback.doWithMessage(request);
						}
						//SoapHeader写
						if (soapHeaderMarshaller != null && request instanceof SoapMessage) {
							soapHeaderMarshaller.marshal(requestPayload, (SoapMessage)request);
						}
					}
				}
			});
		}
		
		public void setSoapHeaderMarshaller(SOAPHeaderMarshaller soapHeaderMarshaller) {
			this.soapHeaderMarshaller = soapHeaderMarshaller;
		}
	}
	
	
	public ExtendWebServiceGateway(WebServiceMessageFactory messageFactory) {
		super(messageFactory);
	}

	protected WebServiceTemplate2 createWebServiceTemplate(WebServiceMessageFactory messageFactory) {
		return new ExWebServiceTemplate(messageFactory);
	}
	
	/**
	 * The cast holds only while the template field holds the ExWebServiceTemplate this class
	 * creates.
	 */
	public void setSoapHeaderMarshaller(SOAPHeaderMarshaller soapHeaderMarshaller) {
		((ExWebServiceTemplate)this.webServiceTemplate).setSoapHeaderMarshaller(soapHeaderMarshaller);
	}

}
