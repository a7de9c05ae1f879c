/*
 * Converts between plain Maps and XML payloads by way of SDO DataObjects, with subclasses
 * supplying toSdo, toMap and writeSdoToXml. marshal reads the element QName from the map key
 * "QNameMapping.current", on the server side swapping a request name for its response name, then
 * looks up the service id that scopes the SDO types and writes the XML. unmarshal reads the first
 * element name from a StAX source, builds the Map and stores that name back under the same key.
 * Both directions set the thread's SoapVersion from the ServiceManager for the element and restore
 * the previous one afterwards, and each can validate against the element's schema.
 */
package com.melvitix.pe.channel.ws.databinding.sdo;

import com.melvitix.pe.channel.ws.SchemaValidator;
import com.melvitix.pe.channel.ws.ServiceManager;
import com.melvitix.pe.channel.ws.ServiceManagerAware;
import com.melvitix.pe.channel.ws.SoapVersionHolder;
import com.melvitix.pe.channel.ws.support.DelegatingStreamWriter;
import com.melvitix.pe.util.xml.XMLUtils;

import commonj.sdo.DataObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.springframework.oxm.Marshaller;
import org.springframework.oxm.MarshallingFailureException;
import org.springframework.oxm.Unmarshaller;
import org.springframework.oxm.UnmarshallingFailureException;
import org.springframework.oxm.XmlMappingException;
import org.springframework.util.Assert;
import org.springframework.util.xml.StaxUtils;
import org.springframework.ws.soap.SoapVersion;

public abstract class AbstractSdoMarshaller implements Marshaller,
		Unmarshaller, ServiceManagerAware {
	public static final String DEFAULT_REQUEST_SUFFIX = "Request";

	public static final String DEFAULT_RESPONSE_SUFFIX = "Response";

	protected String requestSuffix = DEFAULT_REQUEST_SUFFIX;
	protected String responseSuffix = DEFAULT_RESPONSE_SUFFIX;

	protected ServiceManager serviceManager;

	protected boolean server;

	protected boolean validation;

	protected boolean validationOnMarshalling;

	/**
	 * Explicit request-to-response element names used on the server side; when unset or lacking a
	 * key, the suffix rule in marshal applies instead.
	 */
	private Map<QName, QName> requestResponseQNameMapping;

	/**
	 * 指示当前角色是server端还是client端
	 * 
	 * @param s
	 *            当前角色是否为server端
	 */
	public void setServerSide(boolean s) {
		this.server = s;
	}

	public void setValidation(boolean val) {
		this.validation = val;
	}

	public void setValidationOnMarshalling(boolean val) {
		this.validationOnMarshalling = val;
	}

	/* (non-Javadoc) 
	 * @see com.melvitix.pe.channel.ws.ServiceManagerAware#setServiceManager(com.melvitix.pe.channel.ws.ServiceManager) 
	 */
	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	public void setRequestSuffix(String requestSuffix) {
		Assert.hasText(requestSuffix, "'requestSuffix' must not be empty");
		this.requestSuffix = requestSuffix;
	}

	public void setResponseSuffix(String responseSuffix) {
		Assert.hasText(responseSuffix, "'responseSuffix' must not be empty");
		this.responseSuffix = responseSuffix;
	}

	public void setRequestResponseQNameMapping(
			Map<String, String> reqRspQNameMapping) {
		// Keys and values are parsed with QName.valueOf, so "{urn:a}PayReq" becomes namespace
		// "urn:a" and local part "PayReq"; passing null leaves any earlier mapping in place.
		if (reqRspQNameMapping != null) {
			requestResponseQNameMapping = new HashMap<QName, QName>();
			for (Map.Entry<String, String> entry : reqRspQNameMapping
					.entrySet()) {
				requestResponseQNameMapping.put(QName.valueOf(entry.getKey()),
						QName.valueOf(entry.getValue()));
			}
		}
	}

	public void marshal(Object graph, Result result)
			throws XmlMappingException, IOException {

		Map map = (Map) graph;

		if (map == null) {
			// XXX: 后面的处理是否应该忽略？
			return;
		}

		QName alias = (QName) map.get("QNameMapping.current");
		// Server side only: with the default suffixes, "{urn:a}PayRequest" becomes
		// "{urn:a}PayResponse" and "{urn:a}Pay" also becomes "{urn:a}PayResponse"; the new name is
		// written back into the map so later readers of the key see the response element.
		if (server) {
			if (requestResponseQNameMapping != null
					&& requestResponseQNameMapping.containsKey(alias)) {
				alias = requestResponseQNameMapping.get(alias);
				map.put("QNameMapping.current", alias);
			} else {
				String lname = alias.getLocalPart();
				if (lname.endsWith(requestSuffix)) {
					lname = lname.substring(0, lname.length()
							- requestSuffix.length());
				}
				alias = new QName(alias.getNamespaceURI(), lname
						+ responseSuffix);
				map.put("QNameMapping.current", alias);
			}
		}

		SoapVersion oldSoapVersion = SoapVersionHolder.getSoapVersion();
		try {
			SoapVersionHolder.setSoapVersion(serviceManager
					.getSoapVersion(alias));

			String scope = serviceManager.getServiceId(alias);
			if (scope == null)
				throw new IllegalStateException("service id is null for "
						+ alias);

			DataObject sdo = toSdo(scope, alias, map);
			try {
				XMLStreamWriter writer;
				// Writing goes straight to a StAX result only when no output validation is wanted;
				// otherwise it is buffered in a DelegatingStreamWriter so the bytes can be
				// validated and then copied into the result.
				if (!validationOnMarshalling && StaxUtils.isStaxResult(result)) {
					writer = StaxUtils.getXMLStreamWriter(result);
				} else {
					writer = new DelegatingStreamWriter();
				}
				writeSdoToXml(scope, alias, sdo, writer);
				writer.flush();
				// The cast holds because output validation always selects the buffered writer
				// above; when the element has no validator the output passes unchecked.
				if (validationOnMarshalling) {
					DelegatingStreamWriter w = (DelegatingStreamWriter) writer;
					SchemaValidator validator = serviceManager
							.getValidator(alias);
					if (validator != null) {
						// 对输出进行校验
						Source src = new StreamSource(new ByteArrayInputStream(
								w.getBytes()));
						if (!validator.validate(src)) {
							throw new MarshallingFailureException(
									"xsd validation error");
						}
					}

				}
				if (writer instanceof DelegatingStreamWriter) {
					DelegatingStreamWriter w = (DelegatingStreamWriter) writer;
					XMLUtils.transform(w.getSource(), result);
				}
			} catch (Exception e) {
				throw new MarshallingFailureException("sdo marshing error", e);
			}

		} finally {
			SoapVersionHolder.setSoapVersion(oldSoapVersion);
		}

	}

	protected abstract void writeSdoToXml(String scope, QName alias,
			DataObject sdo, XMLStreamWriter writer) throws XMLStreamException;

	/**
	 * Only Map graphs are accepted, matching the cast in marshal and the Map returned by
	 * unmarshal.
	 */
	public boolean supports(Class clazz) {
		if (Map.class.isAssignableFrom(clazz)) {
			return true;
		}
		return false;
	}

	public Object unmarshal(Source source) throws XmlMappingException,
			IOException {
		// Only StAX sources are handled; any other Source type raises
		// UnsupportedOperationException.
		if (StaxUtils.isStaxSource(source)) {
			XMLStreamReader r = StaxUtils.getXMLStreamReader(source);

			try {
				Source src = null;
				// A stream can be read only once, so with validation the source is copied to bytes
				// and read twice: once by a new reader with DTD support and external entities
				// turned off, and once by the schema validator.
				if (validation) {
					byte[] bytes = XMLUtils.toBytes(source);
					// 禁止 DTD 与外部实体
					XMLInputFactory inputFactory = XMLInputFactory.newInstance();
					inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
					inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
					r = inputFactory.createXMLStreamReader(
							new ByteArrayInputStream(bytes));
					src = new StreamSource(new ByteArrayInputStream(bytes));
				}

				// 预取，以获取qname
				while (r.next() != XMLStreamConstants.START_ELEMENT) {
				}

				QName name = r.getName();

				SoapVersion oldSoapVersion = SoapVersionHolder.getSoapVersion();
				try {
					SoapVersionHolder.setSoapVersion(serviceManager
							.getSoapVersion(name));

					if (validation) {
						SchemaValidator validator = serviceManager
								.getValidator(name);
						if (validator != null) {
							if (!validator.validate(src)) {
								throw new UnmarshallingFailureException(
										"xsd validation error");
							}
						}
					}

					String scope = serviceManager.getServiceId(name);
					if (scope == null) {
						throw new IllegalStateException(
								"service id is null for " + name);
					}

					// The map from toMap must accept put, since the element name is stored into
					// it; server-side one-way operations are also flagged under
					// "ServiceManager.Oneway".
					Map map = toMap(scope, r);
					map.put("QNameMapping.current", name);

					if (server && serviceManager.isOneway(name)) {
						map.put("ServiceManager.Oneway", name);
					}

					return map;
				} finally {
					SoapVersionHolder.setSoapVersion(oldSoapVersion);
				}

			} catch (XMLStreamException e) {
				throw new UnmarshallingFailureException("sdo unmarshing error",
						e);
			} catch (TransformerException e) {
				throw new UnmarshallingFailureException("sdo unmarshing error",
						e);
			}
		} else {
			throw new UnsupportedOperationException(
					"just support StaxSource.");
		}
	}

	protected abstract DataObject toSdo(String scope, QName alias, Map map);

	protected abstract Map toMap(String scope, XMLStreamReader r);

	public boolean isServerSide() {
		return server;
	}

	public String getRequestSuffix() {
		return requestSuffix;
	}

	public String getResponseSuffix() {
		return responseSuffix;
	}

	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	public boolean isValidation() {
		return validation;
	}

	public boolean isValidationOnMarshalling() {
		return validationOnMarshalling;
	}

}
