package com.melvitix.pe.channel.ws.wsdl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.schema.Schema;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;

import org.springframework.util.Assert;
import org.springframework.ws.wsdl.wsdl11.provider.TypesProvider;
import org.springframework.xml.transform.TransformerObjectSupport;
import org.springframework.xml.xsd.XsdSchema;
import org.springframework.xml.xsd.XsdSchemaCollection;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Puts the schemas of a collection inline into wsdl:types, one xsd:schema per target namespace
 * (declared on the definition as sch, sch1, ...): a schema whose namespace is already there has
 * its content and namespace declarations merged into that one, and imports between merged schemas
 * lose their schemaLocation.
 */
public class MergingXsdSchemaTypesProvider extends TransformerObjectSupport implements TypesProvider {

	private static final QName SCHEMA_NAME = new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "schema");

	private XsdSchemaCollection schemaCollection;

	public XsdSchemaCollection getSchemaCollection() {
		return schemaCollection;
	}

	public void setSchemaCollection(XsdSchemaCollection schemaCollection) {
		this.schemaCollection = schemaCollection;
	}

	public void addTypes(Definition definition) throws WSDLException {
		Assert.notNull(schemaCollection, "setting 'schemaCollection' is required");
		Types types = definition.createTypes();
		Map<String, Element> byNamespace = new LinkedHashMap<String, Element>();
		XsdSchema[] schemas = schemaCollection.getXsdSchemas();
		for (int i = 0; i < schemas.length; i++) {
			Element element = toElement(schemas[i]);
			String ns = element.getAttribute("targetNamespace");
			Element merged = byNamespace.get(ns);
			if (merged == null) {
				byNamespace.put(ns, element);
				continue;
			}
			Document doc = merged.getOwnerDocument();
			NamedNodeMap attrs = element.getAttributes();
			for (int j = 0; j < attrs.getLength(); j++) {
				Attr attr = (Attr) attrs.item(j);
				if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())
						&& !merged.hasAttributeNS(attr.getNamespaceURI(), attr.getLocalName()))
					merged.setAttributeNodeNS((Attr) doc.importNode(attr, true));
			}
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
				merged.appendChild(doc.importNode(child, true));
		}
		int index = 0;
		for (Element element : byNamespace.values()) {
			String ns = element.getAttribute("targetNamespace");
			if (ns.length() > 0 && definition.getPrefix(ns) == null)
				definition.addNamespace(index == 0 ? "sch" : "sch" + index, ns);
			index++;
			dropMergedImports(element, byNamespace);
			Schema schema = (Schema) definition.getExtensionRegistry().createExtension(Types.class,
					SCHEMA_NAME);
			schema.setElement(element);
			types.addExtensibilityElement(schema);
		}
		definition.setTypes(types);
	}

	/**
	 * An import of a namespace that is inlined beside it needs no schemaLocation, and a
	 * repeated import of the same namespace is dropped.
	 */
	private void dropMergedImports(Element schema, Map<String, Element> byNamespace) {
		Map<String, Element> seen = new HashMap<String, Element>();
		Node child = schema.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child instanceof Element && "import".equals(child.getLocalName())
					&& XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(child.getNamespaceURI())) {
				Element imp = (Element) child;
				String ns = imp.getAttribute("namespace");
				if (seen.containsKey(ns))
					schema.removeChild(imp);
				else {
					seen.put(ns, imp);
					if (byNamespace.containsKey(ns))
						imp.removeAttribute("schemaLocation");
				}
			}
			child = next;
		}
	}

	private Element toElement(XsdSchema schema) throws WSDLException {
		try {
			Transformer transformer = createTransformer();
			DOMResult result = new DOMResult();
			transformer.transform(schema.getSource(), result);
			return ((Document) result.getNode()).getDocumentElement();
		} catch (TransformerException e) {
			throw new WSDLException(WSDLException.OTHER_ERROR, "could not inline " + schema, e);
		}
	}
}
