/*
 * Sends a request Map as a SOAP call and returns the response Map. submit optionally takes a
 * throttle slot, then submitInner finds the transaction code under identityName and turns it into
 * a request QName through identityMapping. It picks a target URI, stores the QName under
 * "QNameMapping.current" for the marshaller and runs the optional headFormatter. It then sends
 * through WebServiceTemplate2 with the thread's SoapVersion set for that QName. One-way operations
 * return null; otherwise the response gets the identity copied back and passes through the
 * optional afterParser, and afterPropertiesSet requires identityMapping, marshaller and
 * unmarshaller to be set.
 */
package com.melvitix.pe.channel.ws.client;

import com.melvitix.pe.channel.ws.QNameMapping;
import com.melvitix.pe.channel.ws.ServiceManager;
import com.melvitix.pe.channel.ws.ServiceManagerAware;
import com.melvitix.pe.channel.ws.SoapVersionHolder;
import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.ThrottlePolicy;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.transform.Formatter;
import com.melvitix.pe.transform.Parser;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.validation.ThrottleRejectException;

import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;
import org.springframework.util.Assert;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.soap.SoapVersion;
import org.springframework.ws.transport.WebServiceMessageSender;

public class WebServiceGateway implements InitializingBean, Transport,
		ServiceManagerAware {

	protected final Log logger = LogFactory.getLog(getClass());

	protected ServiceManager serviceManager;

	protected WebServiceTemplate2 webServiceTemplate;

	protected QNameMapping identityMapping;

	protected String identityName = "transCode";

	protected Unmarshaller unmarshaller;
	protected Marshaller marshaller;

	protected TargetURIMapping targetURIMapping;

	protected Formatter headFormatter;

	protected Parser afterParser;

	protected ThrottlePolicy throttlePolicy;

	/**
	 * The template is built here so the final setters below, which forward straight to it, work in
	 * any order after construction.
	 */
	public WebServiceGateway(WebServiceMessageFactory messageFactory) {
		this.webServiceTemplate = createWebServiceTemplate(messageFactory);
	}

	/**
	 * Called from the constructor, so an override runs before any subclass field initializers have
	 * run.
	 */
	protected WebServiceTemplate2 createWebServiceTemplate(
			WebServiceMessageFactory messageFactory) {
		return new WebServiceTemplate2(messageFactory);
	}

	/**
	 * Set the {@link Unmarshaller} to be used by this gateway.
	 * Required.
	 */
	public void setUnmarshaller(Unmarshaller unmarshaller) {
		// An object that is both Unmarshaller and Marshaller fills both roles here, so one bean
		// satisfies both checks in afterPropertiesSet; setMarshaller does the same the other way
		// round.
		this.unmarshaller = unmarshaller;
		webServiceTemplate.setUnmarshaller(unmarshaller);
		if (unmarshaller instanceof Marshaller) {
			this.marshaller = (Marshaller) unmarshaller;
			webServiceTemplate.setMarshaller(this.marshaller);
		}

	}

	/**
	 * Set the {@link Marshaller} to be used by this gateway.
	 * Required.
	 */
	public void setMarshaller(Marshaller marshaller) {
		this.marshaller = marshaller;
		webServiceTemplate.setMarshaller(marshaller);
		if (marshaller instanceof Unmarshaller) {
			this.unmarshaller = (Unmarshaller) marshaller;
			webServiceTemplate.setUnmarshaller(this.unmarshaller);
		}
	}

	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	public void setIdentityMapping(QNameMapping mapping) {
		this.identityMapping = mapping;
	}

	public void setIdentityName(String idname) {
		this.identityName = idname;
	}

	public void setTargetURIMapping(TargetURIMapping targetURIMapping) {
		this.targetURIMapping = targetURIMapping;
	}

	public final void setDefaultUri(String uri) {
		this.webServiceTemplate.setDefaultUri(uri);
	}

	public final void setMessageSender(WebServiceMessageSender messageSender) {
		this.webServiceTemplate.setMessageSender(messageSender);
	}

	public final void setMessageSenders(WebServiceMessageSender[] messageSenders) {
		this.webServiceTemplate.setMessageSenders(messageSenders);
	}

	public final void setInterceptors(ClientInterceptor[] interceptors) {
		this.webServiceTemplate.setInterceptors(interceptors);
	}

	/**
	 * Validates this component's configuration.
	 */
	public final void afterPropertiesSet() throws Exception {
		Assert.notNull(this.identityMapping,
				"'identityMapping' must not be null");
		Assert.notNull(this.marshaller, "'marshaller' must not be null");
		Assert.notNull(this.unmarshaller, "'unmarshaller' must not be null");
		this.webServiceTemplate.afterPropertiesSet();
	}

	@SuppressWarnings("unchecked")
	public Object submit(Object request) throws CommunicationException {

		// A null id from acquire means no slot is free and the call is rejected without sending; a
		// granted id is freed in finally even when submitInner throws.
		if (this.throttlePolicy != null) {
			Object id = this.throttlePolicy.acquire(request, 3);
			if (id != null) {
				try {
					return submitInner(request);
				} finally {
					this.throttlePolicy.free(id);
				}
			} else {
				throw new ThrottleRejectException("max_request_count");
			}
		} else {
			return submitInner(request);
		}
	}

	@SuppressWarnings("unchecked")
	protected Object submitInner(Object request)
			throws CommunicationException {

		Map map = (Map) request;

		if (this.logger.isDebugEnabled()) {
			this.logger.debug("request data: " + map);
		}

		// The identity must be a String; a missing value, or one the mapping cannot resolve, stops
		// the call before anything is sent.
		String identity = (String) map.get(this.identityName);
		if (identity == null) {
			throw new IllegalStateException("No [" + this.identityName
					+ "] found in reqeust");
		}
		QName requestQName = identityMapping.toQName(identity);
		if (requestQName == null) {
			throw new IllegalStateException(
					"No QName mapped by QNameMapping for " + identity);
		}

		// URI precedence is targetURIMapping first, then the service manager location for the
		// QName; if both give null, the send calls without a URI use the template's default URI.
		String uri = null;
		if (this.targetURIMapping != null) {
			uri = targetURIMapping.getTargetURI(identity, map);
		}
		if (uri == null) {
			uri = getTransportURI(requestQName);
		}

		// Set before headFormatter runs so the formatter and the marshaller both see the
		// operation; the marshaller picks the body element from this key.
		map.put("QNameMapping.current", requestQName);

		if (this.headFormatter != null) {
			try {
				map = (Map) this.headFormatter.format(map, null);
			} catch (TransformException e) {
				throw new CommunicationException(e.getMessage(), e);
			}
		}
		// The previous thread-bound SoapVersion is restored in finally, so a caller's own value
		// survives this call and any exception it throws.
		SoapVersion oldSoapVersion = SoapVersionHolder.getSoapVersion();
		try {
			SoapVersionHolder.setSoapVersion(this.serviceManager
					.getSoapVersion(requestQName));

			boolean oneway = serviceManager.isOneway(requestQName);

			if (oneway) {
				if (uri == null) {
					this.webServiceTemplate.marshalSend(map);
				} else {
					this.webServiceTemplate.marshalSend(uri, map);
				}
				return null;
			}

			Map<String, Object> respMap = (Map<String, Object>) (uri == null ? this.webServiceTemplate
					.marshalSendAndReceive(map) : this.webServiceTemplate
					.marshalSendAndReceive(uri, map));

			// The response may be null; when present the identity is written back under
			// identityName so afterParser and the caller can tell which transaction it answers.
			if (respMap != null) {
				respMap.put(this.identityName, identity);
			}

			if (this.afterParser != null) {
				try {
					respMap = (Map) this.afterParser.parse(respMap, null);
				} catch (TransformException e) {
					throw new CommunicationException(e.getMessage(), e);
				}
			}

			return respMap;
		} finally {
			SoapVersionHolder.setSoapVersion(oldSoapVersion);
		}
	}

	/**
	 * Returns null when no location is configured, which makes submitInner fall back to the
	 * default URI; the debug line logs that default in that case.
	 */
	protected String getTransportURI(QName requestQName) {
		String loc = this.serviceManager.getLocation(requestQName);
		if (this.logger.isDebugEnabled()) {
			this.logger.debug("send uri: "
					+ (loc == null ? this.webServiceTemplate.getDefaultUri()
							: loc));
		}

		return loc;
	}

	public void setHeadFormatter(Formatter headFormatter) {
		this.headFormatter = headFormatter;
	}

	public void setAfterParser(Parser afterParser) {
		this.afterParser = afterParser;
	}

	public void setThrottlePolicy(ThrottlePolicy throttlePolicy) {
		this.throttlePolicy = throttlePolicy;
	}

}
