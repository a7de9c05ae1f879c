/*
 * Builds Axiom-backed SOAP messages for Spring Web Services, reusing the parent factory's settings
 * but parsing incoming streams itself. Private members of Spring's AxiomSoapMessageFactory are
 * reached through reflection handles that are looked up once per class: the soapFactory field, and
 * the header, multipart and envelope-namespace helpers. The setters pass their values to the
 * parent and keep copies here, and setSoapVersion instead reads the parent's chosen factory back.
 * The parsing code in this class reads those copies, not the parent's private fields. An incoming
 * stream goes through createWebServiceMessage, which settles the content type and SOAP action and
 * then builds either a plain or a multipart message.
 */
package com.melvitix.pe.channel.ws;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.attachments.Attachments;
import org.apache.axiom.om.OMException;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPMessage;
import org.apache.axiom.soap.impl.builder.MTOMStAXSOAPModelBuilder;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.ws.soap.SoapVersion;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;
import org.springframework.ws.soap.axiom.AxiomSoapMessageCreationException;
import org.springframework.ws.soap.axiom.AxiomSoapMessageFactory;
import org.springframework.ws.soap.support.SoapUtils;
import org.springframework.ws.transport.TransportInputStream;

public class ExtendAxiomSoapMessageFactory extends AxiomSoapMessageFactory2 {

	/**
	 * These handles are looked up when the class loads. If a named member cannot be found, the
	 * RuntimeException escapes class initialization and the class cannot be used at all.
	 */
	private static final Field soapFactoryField = getField("soapFactory");

	private static final Method getHeaderValueMethod = getMethod("getHeaderValue",
			TransportInputStream.class, String.class);

	private static final Method isMultiPartRelatedMethod = getMethod("isMultiPartRelated",
			String.class);

	private static final Method getSoapEnvelopeNamespaceMethod = getMethod(
			"getSoapEnvelopeNamespace", String.class);

	@SuppressWarnings("rawtypes")
	private static Method getMethod(String name, Class... paramTypes) {
		try {
			Method m = AxiomSoapMessageFactory.class.getDeclaredMethod(name, paramTypes);
			m.setAccessible(true);
			return m;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	private static Field getField(String name){
		try {
			Field f = AxiomSoapMessageFactory.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private Log logger = LogFactory.getLog(ExtendAxiomSoapMessageFactory.class);

	/**
	 * This flag, the next one and the attachment settings further down are filled only by this
	 * class's setters. Until those setters run they keep the Java defaults of false, null or 0.
	 */
	private boolean payloadCaching;

	private boolean langAttributeOnSoap11FaultString;

	/**
	 * Copied from the parent when this object is built, and copied again by setSoapVersion after
	 * the parent has chosen it.
	 */
	private SOAPFactory soapFactory = readSoapFactory();

	private SOAPFactory readSoapFactory() {
		try {
			return (SOAPFactory) soapFactoryField.get(this);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * This is set only when the parent calls createXmlInputFactory. Both parse paths read it, so
	 * that call must have happened before any stream arrives.
	 */
	private XMLInputFactory inputFactory;

	private boolean attachmentCaching;

	private File attachmentCacheDir;

	private int attachmentCacheThreshold;

	@Override
	public AxiomSoapMessage createWebServiceMessage() {
		// Outgoing messages use the cached soapFactory, so they follow the SOAP version last
		// applied through setSoapVersion.
		return new ExtendAxiomSoapMessage(soapFactory, payloadCaching,
				langAttributeOnSoap11FaultString);
	}

	@Override
	public AxiomSoapMessage createWebServiceMessage(InputStream inputStream) throws IOException {
		// A transport stream is required because its headers are read through the parent's private
		// getHeaderValue.
		Assert.isInstanceOf(TransportInputStream.class, inputStream,
				"AxiomSoapMessageFactory requires a TransportInputStream");
		TransportInputStream transportInputStream = (TransportInputStream) inputStream;
		try {
			String contentType = (String) getHeaderValueMethod.invoke(this, transportInputStream,
					"Content-Type");
			if (!StringUtils.hasLength(contentType)) {
				if (logger.isDebugEnabled()) {
					logger.debug("TransportInputStream has no Content-Type header; defaulting to \""
							+ SoapVersion.SOAP_11.getContentType() + "\"");
				}
				// With no Content-Type the message is treated as SOAP 1.1, and this defaulted
				// value also feeds the action lookup and the multipart test below.
				contentType = SoapVersion.SOAP_11.getContentType();
			}
			String soapAction = (String) getHeaderValueMethod.invoke(this, transportInputStream,
					"SOAPAction");
			if (!StringUtils.hasLength(soapAction)) {
				// Without a SOAPAction header, the action is taken from the content type, where
				// SOAP 1.2 carries it as an action parameter.
				soapAction = SoapUtils.extractActionFromContentType(contentType);
			}
			try {
				if ((Boolean) isMultiPartRelatedMethod.invoke(this, contentType)) {
					return createMultiPartAxiomSoapMessage(inputStream, contentType, soapAction);
				} else {
					return createAxiomSoapMessage(inputStream, contentType, soapAction);
				}
			} catch (XMLStreamException ex) {
				// Both parse failures become AxiomSoapMessageCreationException, which is a runtime
				// exception, so the outer handler rethrows them unchanged.
				throw new AxiomSoapMessageCreationException("Could not parse request: "
						+ ex.getMessage(), ex);
			} catch (OMException ex) {
				throw new AxiomSoapMessageCreationException("Could not create message: "
						+ ex.getMessage(), ex);
			}
		} catch (Exception e) {
			// Reflective invoke wraps failures in InvocationTargetException, which is neither a
			// runtime exception nor an IOException. Those failures fall through to the final wrap,
			// while runtime and IO exceptions keep their original type.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new AxiomSoapMessageCreationException("Could not create message: "
					+ e.getMessage(), e);
		}
	}

	@Override
	protected XMLInputFactory createXmlInputFactory() {
		inputFactory = super.createXmlInputFactory();
		return inputFactory;
	}

	private AxiomSoapMessage createAxiomSoapMessage(InputStream inputStream, String contentType,
			String soapAction) throws XMLStreamException {
		try {
			// Any failure in this block, reflection errors included, becomes an
			// XMLStreamException, which the caller reports as "Could not parse request".
			XMLStreamReader reader = inputFactory.createXMLStreamReader(inputStream,
					getCharSetEncoding(contentType));
			String envelopeNamespace = (String) getSoapEnvelopeNamespaceMethod.invoke(this,
					contentType);
			StAXSOAPModelBuilder builder = new StAXSOAPModelBuilder(reader, soapFactory,
					envelopeNamespace);
			SOAPMessage soapMessage = builder.getSoapMessage();
			return new AxiomSoapMessage(soapMessage, soapAction, payloadCaching,
					langAttributeOnSoap11FaultString);
		} catch (Exception e) {
			throw new XMLStreamException(e.getMessage(), e);
		}
	}

	private AxiomSoapMessage createMultiPartAxiomSoapMessage(InputStream inputStream,
			String contentType, String soapAction) throws XMLStreamException {
		try {
			// The cache threshold is passed as a decimal string, so 4096 becomes "4096". A null
			// path is passed when no cache directory was set.
			Attachments attachments = new Attachments(inputStream, contentType, attachmentCaching,
					attachmentCacheDir != null ? attachmentCacheDir.getAbsolutePath() : null,
					Integer.toString(attachmentCacheThreshold));
			// parse inital SOAP part
			XMLStreamReader reader = inputFactory.createXMLStreamReader(attachments
					.getSOAPPartInputStream(), getCharSetEncoding(attachments
					.getSOAPPartContentType()));
			// The envelope namespace comes from the outer multipart content type, while the
			// reader's encoding comes from the SOAP part's own content type.
			String envelopeNamespace = (String) getSoapEnvelopeNamespaceMethod.invoke(this, contentType);
			StAXSOAPModelBuilder builder;
			// The builder depends on the root part's type. Plain SOAP types get the standard
			// builder with the configured soapFactory, and XOP gets the MTOM builder, which
			// resolves include references against the attachments. Any other type is rejected.
			if ("text/xml".equals(attachments
					.getAttachmentSpecType())
					|| "application/soap+xml".equals(attachments
							.getAttachmentSpecType())) {
				builder = new StAXSOAPModelBuilder(reader, soapFactory, envelopeNamespace);
			} else if ("application/xop+xml".equals(attachments
					.getAttachmentSpecType())) {
				builder = new MTOMStAXSOAPModelBuilder(reader, attachments, envelopeNamespace);
			} else {
				// The catch below wraps this exception, so the caller reports it as "Could not
				// parse request: Unknown attachment type: [...]".
				throw new AxiomSoapMessageCreationException("Unknown attachment type: ["
						+ attachments.getAttachmentSpecType() + "]");
			}
			// The attachments are handed to the message so they stay reachable through it.
			return new AxiomSoapMessage(builder.getSoapMessage(), attachments, soapAction,
					payloadCaching, langAttributeOnSoap11FaultString);
		} catch (Exception e) {
			throw new XMLStreamException(e.getMessage(), e);
		}
	}

	public void setPayloadCaching(boolean payloadCaching) {
		// The parent is updated first and then the copy here. Setting only the parent would leave
		// this class's create and parse paths using the old value.
		super.setPayloadCaching(payloadCaching);
		this.payloadCaching = payloadCaching;
	}

	/**
	 * The parent picks the SOAPFactory for the version, and it is read back here. Without this
	 * setter, the parent's default factory is used.
	 */
	public void setSoapVersion(SoapVersion version) {
		super.setSoapVersion(version);
		try {
			soapFactory = (SOAPFactory) soapFactoryField.get(this);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public void setLangAttributeOnSoap11FaultString(boolean langAttributeOnSoap11FaultString) {
		super.setLangAttributeOnSoap11FaultString(langAttributeOnSoap11FaultString);
		this.langAttributeOnSoap11FaultString = langAttributeOnSoap11FaultString;
	}

	public void setAttachmentCaching(boolean attachmentCaching) {
		super.setAttachmentCaching(attachmentCaching);
		this.attachmentCaching = attachmentCaching;
	}

	public void setAttachmentCacheDir(File attachmentCacheDir) {
		super.setAttachmentCacheDir(attachmentCacheDir);
		this.attachmentCacheDir = attachmentCacheDir;
	}

	public void setAttachmentCacheThreshold(int attachmentCacheThreshold) {
		super.setAttachmentCacheThreshold(attachmentCacheThreshold);
		this.attachmentCacheThreshold = attachmentCacheThreshold;
	}

}
