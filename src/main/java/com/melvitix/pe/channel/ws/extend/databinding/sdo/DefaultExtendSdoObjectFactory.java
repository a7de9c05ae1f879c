/*
 * Builds SDO types from a service's XML schemas and moves data for one scope between SDO data
 * objects, StAX streams and plain maps. The constructor creates a Tuscany helper context, attaches
 * a converter, then runs define to fill element2Types from every schema. createDataObject reads
 * that map, load and save go through StAX, and toData and toSdo hand off to the converter. Each
 * SDO call runs with the SDO loader as thread context class loader, and the caller's loader is
 * restored in a finally block.
 */
package com.melvitix.pe.channel.ws.extend.databinding.sdo;

import com.melvitix.pe.channel.ws.ServiceDefinition;
import com.melvitix.pe.channel.ws.databinding.sdo.SdoUtils;
import com.melvitix.pe.channel.ws.support.CommonsXsdSchema1;

import commonj.sdo.DataObject;
import commonj.sdo.Property;
import commonj.sdo.Type;
import commonj.sdo.helper.HelperContext;
import commonj.sdo.helper.XMLDocument;
import commonj.sdo.helper.XSDHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

public class DefaultExtendSdoObjectFactory implements ExtendSdoObjectFactory {
    private static final Log logger = LogFactory
            .getLog(DefaultExtendSdoObjectFactory.class);

    /**
     * Used for every definition, parse, creation and write; created once in the constructor with
     * the extensible-namespaces flag.
     */
    protected HelperContext helperContext;
    protected String scope;
    /**
     * Maps element QName to type QName and is filled by define. If a later schema declares the
     * same element, the later type overwrites the earlier one.
     */
    protected Map<QName, QName> element2Types = new HashMap<QName, QName>();
    protected ServiceDefinition serviceDefinition;
    /**
     * Used by toData and toSdo; setSdoConverter replaces the one built in the constructor.
     */
    protected ExtendSdoConverter sdoConverter;

    /**
     * The loader of SdoUtils, installed by updateTccl as the context loader for the length of each
     * SDO call.
     */
    private static ClassLoader cl = SdoUtils.class.getClassLoader();

    /**
     * Switches the thread context class loader to the SDO library's loader
     * and returns the previous one.
     */
    protected static ClassLoader updateTccl() {
        Thread me = Thread.currentThread();
        ClassLoader cur = me.getContextClassLoader();
        me.setContextClassLoader(cl);
        return cur;
    }

    /**
     * Pass the loader that updateTccl returned, inside a finally block, so the caller's loader
     * comes back even when the SDO call throws.
     */
    protected static void restoreTccl(ClassLoader cl) {
        Thread.currentThread().setContextClassLoader(cl);
    }

    public DefaultExtendSdoObjectFactory(String scope,
            ServiceDefinition serviceDefinition, boolean extensibleNamespaces) {
        this.scope = scope;
        this.serviceDefinition = serviceDefinition;

        // The order matters: the helper context must exist before the converter and define use it.
        // The converter gets this factory before define has filled element2Types.
        ClassLoader cl = updateTccl();
        try {
            SDOUtil.class.getName();
            helperContext = SDOUtil.createHelperContext(extensibleNamespaces);
            sdoConverter = new DefaultExtendSdoConverter(helperContext, this);
            define();
        } finally {
            restoreTccl(cl);
        }
    }

    public DefaultExtendSdoObjectFactory(String scope,
            ServiceDefinition serviceDefinition) {
        this(scope, serviceDefinition, true);
    }

    public String getScope() {
        return scope;
    }

    /**
     * Defines SDO types from the service schemas and records the type of
     * every non-attribute element.
     */
    private void define() {
        ClassLoader cl = updateTccl();
        try {
            XsdSchema[] xsds = serviceDefinition.getSchemaCollection()
                    .getXsdSchemas();

            // One buffer is reused for all schemas; reset drops the previous schema's bytes before
            // the next is written into it.
            ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
            for (int i = 0; i < xsds.length; i++) {
                // Every schema must be a CommonsXsdSchema1, or the cast throws and the remaining
                // schemas are not defined.
                XmlSchema xsd = ((CommonsXsdSchema1) xsds[i]).getSchema();

                buf.reset();
                xsd.write(buf);

                XSDHelper xsdHelper = helperContext.getXSDHelper();
                // Defining types and walking their properties holds the helper's monitor, so it
                // excludes other code that synchronizes on the same XSDHelper.
                synchronized (xsdHelper) {
                    List<?> types = xsdHelper.define(new ByteArrayInputStream(
                            buf.toByteArray()), xsd.getSourceURI());
                    for (Iterator<?> it = types.iterator(); it.hasNext();) {
                        Type type = (Type) it.next();
                        // The DocumentRoot check only silences the debug line; that type's
                        // properties are still walked below like any other type's.
                        if (!"DocumentRoot".equals(type.getName())) {
                            if (logger.isDebugEnabled())
                                logger.debug("scope:" + scope + " TYPE: {"
                                        + type.getURI() + "}" + type.getName());
                        }

                        for (Iterator<?> it2 = type.getProperties().iterator(); it2
                                .hasNext();) {
                            Property p = (Property) it2.next();
                            // Attribute properties are skipped, so only element properties reach
                            // element2Types.
                            if (xsdHelper.isAttribute(p)) {
                                continue;
                            } else {
                                QName q = new QName(
                                        xsdHelper.getNamespaceURI(p), p
                                                .getName());
                                QName t = new QName(p.getType().getURI(), p
                                        .getType().getName());

                                // put returns the previous type. A first mapping, or a repeat with
                                // the same type, logs as a mapping; only a different type logs as
                                // a re-mapping.
                                QName old = element2Types.put(q, t);
                                if (old != null && !t.equals(old)) {
                                    logger.debug("scope:" + scope
                                            + " element: " + q
                                            + " re-mapping to type: " + t
                                            + ", original type: " + old);
                                } else {
                                    logger.debug("scope:" + scope
                                            + " element: " + q
                                            + " mapping to type: " + t);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            restoreTccl(cl);
        }
    }

    public Map toData(DataObject dataObject) {
        ClassLoader cl = updateTccl();
        try {
            return sdoConverter.toData(dataObject);
        } finally {
            restoreTccl(cl);
        }
    }

    public void toSdo(DataObject dataObject, Object value) {
        ClassLoader cl = updateTccl();
        try {
            sdoConverter.toSdo(dataObject, value);
        } finally {
            restoreTccl(cl);
        }
    }

    /**
     * Creates an instance of the element's type, not of the element: an element {urn:a}Order
     * mapped to {urn:a}OrderType yields an OrderType object. An element define never saw throws
     * IllegalStateException.
     */
    public DataObject createDataObject(QName alias) {
        QName type = element2Types.get(alias);
        if (type == null) {
            throw new IllegalStateException("Type to element: '" + alias
                    + "' in scope " + scope + " not found");
        }

        ClassLoader cl = updateTccl();
        try {
            return helperContext.getDataFactory().create(
                    type.getNamespaceURI(), type.getLocalPart());
        } finally {
            restoreTccl(cl);
        }
    }

    public Set<QName> getElements() {
        return element2Types.keySet();
    }

    public DataObject load(XMLStreamReader reader) throws XMLStreamException {
        ClassLoader cl = updateTccl();
        try {
            // The raw reader is wrapped in Tuscany's XMLDocumentStreamReader before loading, and
            // the loaded document's root object is returned.
            reader = new XMLDocumentStreamReader(reader);
            XMLStreamHelper xml = SDOUtil.createXMLStreamHelper(helperContext);
            XMLDocument xmlDoc = xml.load(reader);
            return xmlDoc.getRootObject();
        } finally {
            restoreTccl(cl);
        }
    }

    public ExtendSdoConverter getSdoConverter() {
        return sdoConverter;
    }

    public void setSdoConverter(ExtendSdoConverter sdoConverter) {
        this.sdoConverter = sdoConverter;
    }

    public HelperContext getHelperContext() {
        return helperContext;
    }

    public void save(QName element, DataObject obj, XMLStreamWriter writer)
            throws XMLStreamException {
        ClassLoader cl = updateTccl();
        try {
            // A null object writes nothing. Runtime exceptions and errors are logged and rethrown,
            // while XMLStreamException reaches the caller without logging.
            if (obj != null) {
                XMLDocument doc = helperContext.getXMLHelper()
                        .createDocument(obj, element.getNamespaceURI(),
                                element.getLocalPart());
                XMLStreamHelper xml = SDOUtil
                        .createXMLStreamHelper(helperContext);
                xml.save(doc, writer);
            }
        } catch (RuntimeException e) {
            logger.error("error when save sdo", e);
            throw e;
        } catch (Error e) {
            logger.error("error when save sdo", e);
            throw e;
        } finally {
            restoreTccl(cl);
        }
    }

}
