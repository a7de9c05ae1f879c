package com.melvitix.pe.channel.ws.support;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * Reads through another XMLStreamReader; a prefix that the document does not declare is resolved
 * through the given NamespaceContext.
 */
public class NamespaceContextXMLStreamReader extends StreamReaderDelegate {

	private final NamespaceContext context;

	public NamespaceContextXMLStreamReader(XMLStreamReader reader, NamespaceContext context) {
		super(reader);
		this.context = context;
	}

	public String getNamespaceURI(String prefix) {
		String uri = super.getNamespaceURI(prefix);
		if (uri == null || (uri.length() == 0 && prefix.length() > 0))
			uri = context.getNamespaceURI(prefix);
		return uri;
	}
}
