/*
 * Maps schema systemIds to local resources using merged META-INF/pe.transformer.schemas
 * properties, where each key is a systemId and each value a resource location. The mapping is
 * loaded once, under a lock, on the first resolve call. A systemId without a mapping returns null
 * so the parser can handle it. A mapped location that does not exist raises an IOException, so a
 * schema that was declared but is missing stops the load instead of being fetched elsewhere.
 */
package com.melvitix.pe.transformx.xml;

import com.melvitix.pe.core.PeRuntimeException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DelegatingEntityResolver implements EntityResolver {

    private static final Log logger = LogFactory.getLog(DelegatingEntityResolver.class);
    private Properties schemaMapping;
    private ResourceLoader resourceLoader;

    public DelegatingEntityResolver(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        // A null systemId also falls through to the null return at the end of the method.
        if (systemId != null) {
            String schema = getSchemaMapping(systemId);
            if (schema == null) {
                if (logger.isDebugEnabled())
                    logger.debug("systemId {" + systemId + "} schema location not exists");
                return null;
            }
            Resource resource = resourceLoader.getResource(schema);
            if (resource != null && resource.exists()) {
                if (logger.isDebugEnabled())
                    logger.debug("load {" + systemId + "} location:" + resource.getURL());
                InputSource inputsource = new InputSource();
                inputsource.setPublicId(publicId);
                inputsource.setSystemId(systemId);
                inputsource.setByteStream(resource.getInputStream());
                return inputsource;
            } else {
                if (logger.isErrorEnabled()) {
                    logger.error(schema + "{" + systemId + "} not exists");
                }
                // A mapping that exists but points nowhere is treated as a hard failure, unlike an
                // unmapped systemId.
                throw new java.io.IOException(schema + "{" + systemId + "} not exists");
            }
        }
        return null;
    }

    private String getSchemaMapping(String systemId) {
        synchronized (this) {
            if (schemaMapping == null) {
                try {
                    // Uses the resource loader's class loader, so the lookup sees the same
                    // classpath that getResource will use.
                    schemaMapping = PropertiesLoaderUtils.loadAllProperties("META-INF/pe.transformer.schemas", resourceLoader.getClassLoader());
                    if (logger.isDebugEnabled()) {
                        // At debug level the whole merged mapping is logged once, one key=value
                        // pair per line.
                        StringBuilder sb = new StringBuilder();
                        Enumeration<?> en = schemaMapping.propertyNames();
                        while (en.hasMoreElements()) {
                            String location = (String) en.nextElement();
                            sb.append(location).append("=").append(schemaMapping.getProperty(location)).append("\n");
                        }
                        logger.debug(sb.toString());
                    }
                } catch (IOException e) {
                    throw new PeRuntimeException(e.getMessage(), e);
                }
            }
        }
        return schemaMapping.getProperty(systemId);
    }
}
