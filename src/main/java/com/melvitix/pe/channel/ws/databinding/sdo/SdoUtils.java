/*
 * Wraps the Tuscany SDO helpers in static calls that share one HelperContext, created once when
 * the class loads. The create, save, load and define operations first point the thread context
 * class loader at this class's loader. They restore the previous loader in a finally block, so the
 * swap never outlives the call. defineSdoTypes registers schema types in the context and reports
 * element-to-type pairs to an SdoObjectFactory. After that, objects of those types can be created,
 * saved to a StAX writer and loaded from a reader.
 */
package com.melvitix.pe.channel.ws.databinding.sdo;

import com.melvitix.pe.channel.ws.support.CommonsXsdSchema1;

import commonj.sdo.DataObject;
import commonj.sdo.Property;
import commonj.sdo.Type;
import commonj.sdo.helper.HelperContext;
import commonj.sdo.helper.XMLDocument;
import commonj.sdo.helper.XSDHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tuscany.sdo.api.SDOUtil;
import org.apache.tuscany.sdo.api.XMLStreamHelper;
import org.apache.tuscany.sdo.util.resource.XMLDocumentStreamReader;
import org.apache.ws.commons.schema.XmlSchema;
import org.springframework.xml.xsd.XsdSchema;

public class SdoUtils {

	private static ClassLoader cl = SdoUtils.class.getClassLoader();
	
	/**
	 * Returns the loader that was current so the caller can put it back with restoreTccl.
	 */
	private static ClassLoader updateTccl() {
		Thread me = Thread.currentThread();
		ClassLoader cur = me.getContextClassLoader();
		me.setContextClassLoader(cl);
		return cur;
	}
	
	private static void restoreTccl(ClassLoader cl) {
		Thread.currentThread().setContextClassLoader(cl);
	}
	
	private static Log logger = LogFactory.getLog(SdoUtils.class);
	
	private static HelperContext DEFAULT_CONTEXT;
	
	static {
		ClassLoader cl = updateTccl();
		try {
			DEFAULT_CONTEXT = SDOUtil.createHelperContext(true);
		}finally {
			restoreTccl(cl);
		}
	}
	
	/**
	 * Scope and create are ignored; every caller gets the single shared context.
	 */
	static HelperContext getContext(String scope, boolean create) {
		return DEFAULT_CONTEXT;
	}
	
	public static DataObject createDataObjectDirectly(String scope,QName type) {
		ClassLoader cl = updateTccl();
		try {
			DataObject dso = getContext(scope,false).getDataFactory().
				create(type.getNamespaceURI(), type.getLocalPart());
			return dso;
		}catch(Exception e) {
			// Any failure is logged and rethrown as an IllegalArgumentException that names the
			// type as {namespace}localPart.
			logger.error("create data object error", e);
			throw new IllegalArgumentException("No DataObject for {"+type.getNamespaceURI()+"}"+type.getLocalPart(), e);
		}finally {
			restoreTccl(cl);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void save(String scope,QName element, DataObject obj, XMLStreamWriter writer) throws XMLStreamException {
		ClassLoader cl = updateTccl();
		try {
			// A null object writes nothing to the writer.
			if(obj == null) {
				return;
			}
			HelperContext ctx = getContext(scope, false);
			
			XMLDocument doc = ctx.getXMLHelper().createDocument(obj, element.getNamespaceURI(), element.getLocalPart());
			XMLStreamHelper xml = SDOUtil.createXMLStreamHelper(ctx);
			xml.save(doc, writer);
		}catch(RuntimeException e) {
			logger.error("error when save sdo", e);
			throw e;
		}catch(Error e) {
			logger.error("error when save sdo", e);
			throw e;
		}finally {
			restoreTccl(cl);
		}
	}
	
	public static DataObject load(String scope, XMLStreamReader reader) throws XMLStreamException {
		ClassLoader cl = updateTccl();
		try {
			reader = new XMLDocumentStreamReader(reader);
			HelperContext ctx = getContext(scope, false);
			XMLStreamHelper xml = SDOUtil.createXMLStreamHelper(ctx);
			XMLDocument xmlDoc = xml.load(reader);
			return xmlDoc.getRootObject();
		}catch(RuntimeException e) {
			logger.error("error when load sdo", e);
			throw e;
		}catch(Error e) {
			logger.error("error when load sdo", e);
			throw e;
		}finally {
			restoreTccl(cl);
		}
	}
	
	public static DataObject createDataTypeWrapper(Class<?> type, Object value) {
		// Runs without the class loader swap and looks up the SDO type for the Java class in the
		// shared context.
		Type t = getContext(null,false).getTypeHelper().getType(type);
		return SDOUtil.createDataTypeWrapper(t, value);
	}
	
	public static List<Type> defineSdoTypes(SdoObjectFactory objectFactory,String scope,XsdSchema[] xsds) {
		ClassLoader cl = updateTccl();
		try {
			List<Type> types = new ArrayList<Type>();
			ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
			for(int i=0;i<xsds.length;i++){
				// Each schema must be a CommonsXsdSchema1 or the cast fails. Its XML goes into the
				// reused buffer, which is reset first so that one schema's bytes never mix with
				// another's.
				XmlSchema xsd = ((CommonsXsdSchema1)xsds[i]).getSchema();
				buf.reset();
				xsd.write(buf);
				
				// must synchronize the XSDHelper.define method
				XSDHelper xsdHelper = getContext(scope,true).getXSDHelper();
				synchronized (xsdHelper) {
					List typeList = xsdHelper.define(new ByteArrayInputStream(buf.toByteArray()),xsd.getSourceURI());
					for( int j=0;j<typeList.size(); j++){
						Type type = (Type) typeList.get(j);									
						// DocumentRoot types are left out of the returned list, but their
						// properties are still registered below.
						if(! "DocumentRoot".equals(type.getName())) {
							types.add(type);
							if(logger.isDebugEnabled()) {
								logger.debug("TYPE: " + "{" + type.getURI() + "}" + type.getName());
							}
						}
						//type.getProperties() methods will return all properties including inherited properties
						List properties = type.getProperties();
						for(Iterator propertyIterator = properties.iterator(); propertyIterator.hasNext();) {
							Property p = (Property) propertyIterator.next();							
							if(xsdHelper.isAttribute(p)) {
								continue;
							}
							// The element name takes the namespace of the owning type, not of the
							// property's type. For example, property item of type {b}Item inside
							// {a}Order registers {a}item to {b}Item.
							QName q = new QName(type.getURI(), p.getName());
							QName t = new QName(p.getType().getURI(), p.getType().getName());
							objectFactory.setElement2Type(scope,q, t);
						}
					}
				}
			}
			return types;
		}finally {
			restoreTccl(cl);
		}
	}
}
