/*
 * SOAP fault resolver that adds a structured detail to faults and builds a server fault for
 * exceptions with no configured mapping. getFaultDefinition defers to the parent's mappings; when
 * none applies, it builds a Server fault whose reason is the translated message. customizeFault
 * then adds to the fault detail a ServiceFault element in the configured namespace, with ErrorCode
 * and ErrorDescription children. Both use translateException. For Messageable exceptions it takes
 * the message key as the code, looks up the message through the application context with the
 * resolver's locale, and remaps the code through errorCodeMapping.
 */
package com.melvitix.pe.channel.ws.srv;

import com.melvitix.pe.core.Messageable;
import com.melvitix.pe.util.xml.XMLUtils;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.ws.soap.SoapFault;
import org.springframework.ws.soap.SoapFaultDetail;
import org.springframework.ws.soap.server.endpoint.SoapFaultDefinition;
import org.springframework.ws.soap.server.endpoint.SoapFaultMappingExceptionResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DetailSoapFaultExceptionResolver extends
		SoapFaultMappingExceptionResolver implements ApplicationContextAware {
	private String faultNamespace = "http://localhost:8080/ws/exception";
	/**
	 * Created once in the constructor and reused for every fault document this resolver builds.
	 */
	private final DocumentBuilder documentBuilder;
	private ApplicationContext applicationContext;
	private Map<String, String> errorCodeMapping;
	private LocaleResolver localeResolver = new DefaultLocaleResolver();

	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public void setFaultNamespace(String ns) {
		this.faultNamespace = ns;
	}

	public DetailSoapFaultExceptionResolver() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			this.documentBuilder = factory.newDocumentBuilder();
		} catch (Exception e) {
			logger.error("problem with new DocumentBuilder: ", e);
			throw new IllegalStateException("problem with new DocumentBuilder: "
					+ e);
		}
	}

	protected SoapFaultDefinition getFaultDefinition(Object endpoint,
			Exception ex) {
		SoapFaultDefinition faultDef = super.getFaultDefinition(endpoint, ex);
		if (faultDef == null) {
			SoapFaultDefinition definition = new SoapFaultDefinition();
			// A non-Messageable exception keeps the default "SERVICE-ERR" code and its own
			// getMessage() text as the fault reason.
			CodeMessage cm = translateException(ex, new CodeMessage(
					"SERVICE-ERR", ex.getMessage()));

			definition.setFaultCode(SoapFaultDefinition.SERVER);
			definition.setFaultStringOrReason(cm.message);
			return definition;
		}
		return faultDef;
	}

	protected void customizeFault(Object endpoint, Exception ex,
			SoapFault fault) {
		try {
			SoapFaultDetail faultDetail = fault.addFaultDetail();
			Result result = faultDetail.getResult();
			Document doc = createFaultMessage(ex);
			// A transform failure is only logged, so the fault is still sent, with the detail
			// element already added.
			XMLUtils.transform(new DOMSource(doc), result);
		} catch (TransformerException e) {
			logger.error("problem with XML transform: ", e);
		}
	}

	private Document createFaultMessage(Exception e) {
		Document fault = this.documentBuilder.newDocument();
		Element root = fault.createElementNS(this.faultNamespace,
				"ServiceFault");
		fault.appendChild(root);

		// The default description here is toString(), which includes the exception's class name,
		// unlike the getMessage() default used for the fault reason.
		CodeMessage cm = translateException(e, new CodeMessage("SERVICE-ERR",
				e.toString()));

		root.appendChild(newTextElement("ErrorCode", cm.code, fault));
		root.appendChild(newTextElement("ErrorDescription", cm.message, fault));
		return fault;
	}

	private Element newTextElement(String key, String value, Document doc) {
		Element e = doc.createElementNS(this.faultNamespace, key);
		e.appendChild(doc.createTextNode(value));
		return e;
	}

	private CodeMessage translateException(Exception e,
			CodeMessage defaultCodeMessage) {
		String code = defaultCodeMessage.code;
		String msg = defaultCodeMessage.message;
		if (e instanceof Messageable) {
			Messageable pe = (Messageable) e;
			// A Messageable exception replaces both defaults. Without an application context, its
			// default message is used as it is.
			code = pe.getMessageKey();
			if (this.applicationContext != null) {
				msg = this.applicationContext.getMessage(pe.getMessageKey(),
						pe.getArgs(), pe.getDefaultMessage(),
						localeResolver.resolve(null));
			} else {
				msg = pe.getDefaultMessage();
			}
			// The mapping only applies to Messageable codes, so the "SERVICE-ERR" default is never
			// remapped.
			if (this.errorCodeMapping != null) {
				String tmp = this.errorCodeMapping.get(code);
				if (tmp != null)
					code = tmp;
			}
		}
		return new CodeMessage(code, msg);
	}

	private static class CodeMessage {
		public String code;
		public String message;

		public CodeMessage(String code, String message) {
			this.code = code;
			this.message = message;
		}
	}

	public void setErrorCodeMapping(Map<String, String> errorCodeMapping) {
		this.errorCodeMapping = errorCodeMapping;
	}

	/**
	 * The property name is "localeResoler", spelled as the setter is.
	 */
	public void setLocaleResoler(LocaleResolver localeResoler) {
		this.localeResolver = localeResoler;
	}
}
