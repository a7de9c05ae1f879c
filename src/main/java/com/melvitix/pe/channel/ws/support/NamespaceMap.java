package com.melvitix.pe.channel.ws.support;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A prefix-to-namespace map that is also a NamespaceContext; the key "" is the default namespace.
 */
public class NamespaceMap extends HashMap<String, String> implements NamespaceContext {

	private static final long serialVersionUID = 1L;

	public NamespaceMap(Map<String, String> namespaces) {
		super(namespaces);
	}

	public String getNamespaceURI(String prefix) {
		if (prefix == null)
			throw new IllegalArgumentException("prefix is null");
		if (XMLConstants.XML_NS_PREFIX.equals(prefix))
			return XMLConstants.XML_NS_URI;
		if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix))
			return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
		String uri = get(prefix);
		return uri == null ? XMLConstants.NULL_NS_URI : uri;
	}

	public String getPrefix(String namespaceURI) {
		Iterator<String> it = getPrefixes(namespaceURI);
		return it.hasNext() ? it.next() : null;
	}

	public Iterator<String> getPrefixes(String namespaceURI) {
		if (namespaceURI == null)
			throw new IllegalArgumentException("namespaceURI is null");
		List<String> prefixes = new ArrayList<String>();
		if (XMLConstants.XML_NS_URI.equals(namespaceURI))
			prefixes.add(XMLConstants.XML_NS_PREFIX);
		else if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI))
			prefixes.add(XMLConstants.XMLNS_ATTRIBUTE);
		for (Map.Entry<String, String> e : entrySet())
			if (namespaceURI.equals(e.getValue()))
				prefixes.add(e.getKey());
		return prefixes.iterator();
	}
}
