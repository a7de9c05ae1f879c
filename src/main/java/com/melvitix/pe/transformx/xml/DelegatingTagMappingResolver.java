/*
 * Finds the implementation class name for a DOM element in two steps. The element's namespace URI
 * selects a Properties table, and the element's local name is then looked up in that table. The
 * tables come from merged META-INF/pe.transformer.tagmappings files and are turned into per-URI
 * Properties by TransformerUtils.resolveTagMapping, built lazily under a lock on the first lookup.
 */
package com.melvitix.pe.transformx.xml;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.w3c.dom.Element;

public class DelegatingTagMappingResolver implements TagMappingResolver {

    private static final Log logger = LogFactory.getLog(DelegatingTagMappingResolver.class);
    private Map<String, Properties> schemaTagMapping;

    public String resolveClassName(Element ele) {
        Properties props = getTagMappings(ele.getNamespaceURI());
        // A null result means no mapping for this namespace or this local name, and callers then
        // fall back to other sources.
        return props == null ? null : props.getProperty(ele.getLocalName());
    }

    protected Properties getTagMappings(String tagUri) {
        synchronized (this) {
            if (schemaTagMapping == null) {
                // Assigned before loading, so an IOException leaves this empty map in place: every
                // later lookup returns null, and loading is not retried.
                schemaTagMapping = new HashMap<String, Properties>();
                try {
                    Properties props = PropertiesLoaderUtils.loadAllProperties("META-INF/pe.transformer.tagmappings");
                    if (logger.isDebugEnabled()) {
                        StringBuilder sb = new StringBuilder();
                        Enumeration<?> en = props.propertyNames();
                        while (en.hasMoreElements()) {
                            String uri = (String) en.nextElement();
                            sb.append(uri).append("=").append(props.getProperty(uri)).append("\n");
                        }
                        logger.debug("tagmapping:\n" + sb.toString());
                    }
                    schemaTagMapping = TransformerUtils.resolveTagMapping(props, logger);
                } catch (IOException e) {
                    logger.error("load tagmapping error", e);
                }
            }
        }
        return schemaTagMapping == null ? null : schemaTagMapping.get(tagUri);
    }
}
