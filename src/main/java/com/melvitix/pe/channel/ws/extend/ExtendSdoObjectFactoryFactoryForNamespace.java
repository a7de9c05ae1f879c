/*
 * Supplies ExtendSdoObjectFactory instances whose save path adds chosen prefix-to-namespace
 * declarations to the XML they write. Only prefixes listed through setPrefixs count; the default
 * is s and d. Each factory collects matching prefixes from the WSDL and from every schema's
 * namespace context. When saving, a per-scope map from scopeNamespaces is used in place of the
 * collected one if present. The chosen map goes through a ThreadLocal to the stream reader created
 * next on the same thread. That reader writes the map into the library reader's private
 * namespaceContext field through reflection, just before properties are populated.
 */
package com.melvitix.pe.channel.ws.extend;

import com.melvitix.pe.channel.ws.ServiceDefinition;
import com.melvitix.pe.channel.ws.extend.databinding.sdo.DefaultExtendSdoObjectFactory;
import com.melvitix.pe.channel.ws.extend.databinding.sdo.ExtendSdoObjectFactory;
import com.melvitix.pe.channel.ws.support.CommonsXsdSchemaCollection1;
import com.melvitix.pe.core.PeRuntimeException;

import commonj.sdo.DataObject;
import commonj.sdo.helper.TypeHelper;
import commonj.sdo.helper.XMLDocument;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tuscany.sdo.util.resource.DataObjectXMLStreamReader;
import org.apache.tuscany.sdo.util.resource.XMLDocumentStreamReader;
import org.apache.tuscany.sdo.util.resource.XMLStreamSerializer;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;

public class ExtendSdoObjectFactoryFactoryForNamespace implements ExtendSdoObjectFactoryFactory {
	private static Log logger = LogFactory.getLog(ExtendSdoObjectFactoryFactoryForNamespace.class);
	/**
	 * Resolved once in the static block and made accessible; class initialisation fails with
	 * PeRuntimeException if the library class has no such field.
	 */
	private static Field namespaceContextField;	
	/**
	 * Maps a scope to its prefix-to-namespace map; an entry here replaces the namespaces collected
	 * by that scope's factory as a whole, with no merge.
	 */
	private Map<String, Map<String,String>> scopeNamespaces=new HashMap<String, Map<String,String>>();
	/**
	 * Carries the namespace map from createXMLStreamReader to the reader's initNamespaces on the
	 * same thread, since it is not passed through the reader's constructor.
	 */
	private ThreadLocal<Map<String,String>> tl=new ThreadLocal<Map<String,String>>();
	/**
	 * Prefixes that are kept; every other prefix found in the WSDL or schemas is ignored.
	 */
	private   List<String> prefixs=new ArrayList<String>();
	private class MyDefaultExtendSdoObjectFactory extends DefaultExtendSdoObjectFactory{
		private Map<String,String> customNamespaces;
		public MyDefaultExtendSdoObjectFactory(String scope, ServiceDefinition serviceDefinition) {
			super(scope, serviceDefinition);
			this.parseNamespaces(serviceDefinition);
		}

		public MyDefaultExtendSdoObjectFactory(String scope, ServiceDefinition serviceDefinition,
				boolean extensibleNamespaces) {
			super(scope, serviceDefinition, extensibleNamespaces);
			this.parseNamespaces(serviceDefinition);
		}
		
		/**
		 * Keeps only the WSDL namespace declarations whose prefix is listed. For example, declared
		 * prefixes s, tns and d give a map holding just s and d.
		 */
		private Map<String, String> parseNamespaces(Definition wsdl) {
	        Map<String, String> map = new HashMap<String, String>();
	        Iterator it = wsdl.getNamespaces().entrySet().iterator();
	        while (it.hasNext()) {
	            Map.Entry entry = (Map.Entry) it.next();
	            String prefix = (String) entry.getKey();
	            String namespace = (String) entry.getValue();
	            if (prefixs.contains(prefix)) {
	                map.put(prefix, namespace);
	            }
	        }
	        return map;
	    }
		
		
		private void parseNamespaces(ServiceDefinition serviceDefinition) {
			Definition wsdl = this.serviceDefinition.getDefinition();
			Map<String, String> map = parseNamespaces(wsdl);
			// Requires the definition's schema collection to be a CommonsXsdSchemaCollection1; the
			// cast throws otherwise.
			XmlSchemaCollection schemaCollection=((CommonsXsdSchemaCollection1)serviceDefinition.getSchemaCollection()).getSchemasCollection();
			XmlSchema[] xsds=schemaCollection.getXmlSchemas();
			// Schema declarations are put after the WSDL ones, so a prefix declared in both ends
			// up with the schema's URI, and a later schema wins over an earlier one.
			for(XmlSchema xsd:xsds){
				if(xsd.getNamespaceContext()!=null){
					String[] prefixes=xsd.getNamespaceContext().getDeclaredPrefixes();
					for(String prefix:prefixes){
						if (prefixs.contains(prefix)) {
							String namespaceUri=xsd.getNamespaceContext().getNamespaceURI(prefix);
			                map.put(prefix, namespaceUri);
			            }
					}
				}
			}
			// customNamespaces stays null when no listed prefix was found, so initNamespaces then
			// registers nothing.
			if(map!=null&&!map.isEmpty()){
				customNamespaces=map;
			}
		}
		
		@Override
		public void save(QName element, DataObject obj,XMLStreamWriter writer)throws XMLStreamException {
			// The class loader returned by updateTccl is restored in finally, including on the
			// early return for a null object and on failure.
			ClassLoader cl = updateTccl();
			try {
				if (obj == null) {
					return;
				}
				// The document's root element takes the namespace and local name of the given
				// element.
				XMLDocument doc = getHelperContext().getXMLHelper().createDocument(
						obj, element.getNamespaceURI(), element.getLocalPart());
				save(doc, writer);
			} catch (RuntimeException ex) {
				// Runtime exceptions and errors are logged and then rethrown unchanged; checked
				// XMLStreamException passes through without logging.
				ExtendSdoObjectFactoryFactoryForNamespace.logger.error("error when save sdo",ex);
				throw ex;
			} catch (Error ex) {
				ExtendSdoObjectFactoryFactoryForNamespace.logger.error("error when save sdo",ex);
				throw ex;
			} finally {
				restoreTccl(cl);
			}
		}

		private XMLStreamReader createXMLStreamReader(XMLDocument document)
				throws XMLStreamException {
			// The configured map for this scope takes precedence; the namespaces collected at
			// construction are used only when no entry exists.
			Map<String, String> nsMap=ExtendSdoObjectFactoryFactoryForNamespace.this.scopeNamespaces.get(this.getScope());
			if(nsMap==null){
				nsMap=customNamespaces;
			}
			// Must come right before the reader is built, because the reader takes and clears this
			// value on the same thread.
			tl.set(nsMap);
			XMLStreamReader reader = new MyDataObjectXMLStreamReader(
					document.getRootObject(), document
							.getRootElementURI(), document.getRootElementName(),
					this.getHelperContext().getTypeHelper());
			return new XMLDocumentStreamReader(reader);
		}		
		
		

		private void save(XMLDocument document, XMLStreamWriter writer)throws XMLStreamException {
			XMLStreamReader reader = createXMLStreamReader(document);
			// The serializer pulls every event from the reader and writes it to the caller's
			// writer.
			new XMLStreamSerializer().serialize(reader, writer);
		}		
	}

	private class MyDataObjectXMLStreamReader extends DataObjectXMLStreamReader {
		public MyDataObjectXMLStreamReader(DataObject dataObject,
				String rootElmentURI, String rootElementName,
				TypeHelper typeHelper) {
			super(dataObject, rootElmentURI, rootElementName, typeHelper);
		}
		public void initNamespaces() {
			// The value is cleared at once, so a map left on a reused thread cannot reach a later
			// reader.
			Map<String,String> nsMap=tl.get();
			tl.set(null);
			if(nsMap==null)return;
			if(nsMap!=null&&!nsMap.isEmpty()){
				try {
					// Writes into the superclass's private namespace context, so the mappings are
					// in place before the superclass populates properties.
					NameSpaceContext namespaceContext=(NameSpaceContext)namespaceContextField.get(this);
					Iterator<Map.Entry<String,String>> it=nsMap.entrySet().iterator();
					while(it.hasNext()){
						Map.Entry<String,String> entry=it.next();
						namespaceContext.registerMapping(entry.getKey(), entry.getValue());
					}
				} catch (SecurityException e) {
					throw new PeRuntimeException(e.getMessage(),e);
				} catch (IllegalArgumentException e) {
					throw new PeRuntimeException(e.getMessage(),e);
				} catch (IllegalAccessException e) {
					throw new PeRuntimeException(e.getMessage(),e);
				}
				
			}
		}		
		
		@Override
		public void populateProperties() {
			// Namespaces must be registered before super.populateProperties runs.
			this.initNamespaces();
			super.populateProperties();
		}
	}
	static {
		try {
			namespaceContextField=DataObjectXMLStreamReader.class.getDeclaredField("namespaceContext");
			namespaceContextField.setAccessible(true);
		} catch (SecurityException e) {
			throw new PeRuntimeException(e.getMessage(),e);
		} catch (NoSuchFieldException e) {
			throw new PeRuntimeException(e.getMessage(),e);
		}
	}
	/**
	 * Default prefixes are s and d.
	 */
	public ExtendSdoObjectFactoryFactoryForNamespace() {
		this.setPrefixs("s,d");
	}
	@Override
	public ExtendSdoObjectFactory createExtendSdoObjectFactory(String serviceBeanName,
			ServiceDefinition def,boolean extensibleNamespaces) {
		return new MyDefaultExtendSdoObjectFactory(serviceBeanName,def,extensibleNamespaces);
	}

	public void setScopeNamespaces(Map<String, Map<String,String>> scopeNamespaces){
		this.scopeNamespaces=scopeNamespaces;
	}
	
	public void setPrefixs(String prefixstr) {
		// Splits on commas without trimming. For example, "s, d" gives "s" and " d", and " d"
		// never matches a declared prefix.
		this.prefixs = Arrays.asList(prefixstr.split(","));
	}
}
