/*
 * Reads and writes one SOAP header entry per operation through SDO, storing it in the same
 * request/response Map as the body. Both directions need the operation's QName already present
 * under "QNameMapping.current", so the body must be handled first. The header element comes from
 * the ServiceManager: the server reads input headers and writes output headers, and the client
 * does the reverse. The entry's data lives in the Map under headerName when set, otherwise under
 * the header's local part; sdoConverter converts between it and a DataObject, and sdoObjectFactory
 * creates the object to fill.
 */
package com.melvitix.pe.channel.ws.databinding.sdo;

import com.melvitix.pe.channel.ws.ServiceManager;
import com.melvitix.pe.channel.ws.ServiceManagerAware;
import com.melvitix.pe.channel.ws.support.DelegatingStreamWriter;
import com.melvitix.pe.util.xml.XMLUtils;

import commonj.sdo.DataObject;

import java.io.IOException;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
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

/**
 * @deprecated
 * 
 */
@Deprecated
public class DefaultSoapHeaderMarshaller implements SoapHeaderMarshaller,
		ServiceManagerAware {

	private Log logger = LogFactory.getLog(DefaultSoapHeaderMarshaller.class);

	private ServiceManager serviceManager;

	private SdoObjectFactory sdoObjectFactory;

	private SdoConverter sdoConverter;

	private boolean serverSide;

	private String headerName;

	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	public Object unmarshal(Object requestData, Source source)
			throws XmlMappingException, IOException {

		if (StaxUtils.isStaxSource(source)) {
			XMLStreamReader r = StaxUtils.getXMLStreamReader(source);

			Map data = (Map) requestData;
			QName alias = (QName) data.get("QNameMapping.current");
			QName headerQName = (serverSide ? serviceManager
					.getSoapInputHeader(alias) : serviceManager
					.getSoapOutputHeader(alias));
			// With no header declared for the operation nothing is read and null is returned,
			// leaving the data map untouched.
			if (headerQName == null) {
				return null;
			}

			try {
				// 预取，以获取qname
				while (r.next() != XMLStreamConstants.START_ELEMENT) {
				}
				// Moves past the header element, skipping whitespace. The next event is expected
				// to be the first header entry.
				r.nextTag();

				if (logger.isDebugEnabled()) {
					logger.debug("soap header:" + r.getName());
				}

				String scope = serviceManager.getServiceId(alias);
				if (scope == null)
					throw new IllegalStateException("service id is null for "
							+ alias);

				// The header entry is loaded from the reader's current position and converted to a
				// Map, which is both stored into the request data and returned.
				DataObject sdo = SdoUtils.load(scope, r);

				Map map = sdoConverter.toData(sdo);

				if (getHeaderName(alias) != null) {
					data.put(getHeaderName(alias), map);
				} else {
					data.put(headerQName.getLocalPart(), map);
				}

				return map;
			} catch (XMLStreamException e) {
				throw new UnmarshallingFailureException("sdo unmarshing error",
						e);
			}

		} else {
			throw new UnsupportedOperationException(
					"just support StaxSource.");
		}
	}

	public void marshal(Object graph, Result result)
			throws XmlMappingException, IOException {

		// A null graph, a map without the operation QName, or an operation with no declared header
		// all produce no output.
		if (graph == null) {
			return;
		}
		Map requestData = (Map) graph;

		QName alias = (QName) requestData.get("QNameMapping.current");
		if (alias == null) {
			return;
		}

		QName headerQName = (serverSide ? serviceManager
				.getSoapOutputHeader(alias) : serviceManager
				.getSoapInputHeader(alias));
		if (headerQName == null) {
			return;
		}

		String scope = serviceManager.getServiceId(alias);

		// The empty header object is created from the header element's type, then filled from the
		// sub-map stored under headerName or the header's local part.
		DataObject sdo = sdoObjectFactory.createDataObject(scope, headerQName);

		requestData = (Map) (getHeaderName(alias) != null ? requestData
				.get(getHeaderName(alias)) : requestData.get(headerQName
				.getLocalPart()));

		sdoConverter.toSdo(requestData, sdo);

		try {
			// TODO cache result?

			XMLStreamWriter writer;
			// A StAX result is written directly; any other result is buffered in a
			// DelegatingStreamWriter and then copied over with XMLUtils.transform, and every
			// failure in this block becomes a MarshallingFailureException.
			if (StaxUtils.isStaxResult(result)) {
				writer = StaxUtils.getXMLStreamWriter(result);
			} else {
				writer = new DelegatingStreamWriter();
			}

			SdoUtils.save(scope, headerQName, sdo, writer);
			writer.flush();

			if (writer instanceof DelegatingStreamWriter) {
				DelegatingStreamWriter w = (DelegatingStreamWriter) writer;
				XMLUtils.transform(w.getSource(), result);
			}
		} catch (Exception e) {
			throw new MarshallingFailureException("sdo marshing error", e);
		}
	}

	/**
	 * @return the sdoObjectFactory
	 */
	public SdoObjectFactory getSdoObjectFactory() {
		return sdoObjectFactory;
	}

	/**
	 * @param sdoObjectFactory
	 *            the sdoObjectFactory to set
	 */
	public void setSdoObjectFactory(SdoObjectFactory sdoObjectFactory) {
		this.sdoObjectFactory = sdoObjectFactory;
	}

	/**
	 * @return the sdoConverter
	 */
	public SdoConverter getSdoConverter() {
		return sdoConverter;
	}

	/**
	 * @param sdoConverter
	 *            the sdoConverter to set
	 */
	public void setSdoConverter(SdoConverter sdoConverter) {
		this.sdoConverter = sdoConverter;
	}

	/**
	 * @return the serviceManager
	 */
	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	/**
	 * @param server
	 *            is server?
	 */
	public void setServerSide(boolean server) {
		this.serverSide = server;
	}

	/**
	 * Returns the same configured name for every operation; a subclass can override it to choose a
	 * key per alias, and null means the header's local part is used.
	 */
	protected String getHeaderName(QName alias) {
		return headerName;
	}

	public void setHeaderName(String headerName) {
		this.headerName = headerName;
	}
}
