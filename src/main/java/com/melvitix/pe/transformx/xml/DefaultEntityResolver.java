/*
 * Resolves XML schema references for the document loader. A systemId that TransformerUtils
 * recognises as the default schema location is served from the packet.xsd bundled on the
 * classpath. Every other systemId goes to a delegate, which by default is a
 * DelegatingEntityResolver built from the same ResourceLoader.
 */
package com.melvitix.pe.transformx.xml;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DefaultEntityResolver implements EntityResolver {

    private static final Log logger = LogFactory.getLog(DefaultEntityResolver.class);
    private EntityResolver delegatingEntityResolver;


    public DefaultEntityResolver(ResourceLoader resourceLoader) {
        delegatingEntityResolver = new DelegatingEntityResolver(resourceLoader);
    }

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        if (TransformerUtils.isDefaultSchemaLocation(systemId)) {
            // Loaded through this class's own class loader, and getInputStream fails with
            // FileNotFoundException if the file is absent from the classpath.
            Resource resource = new ClassPathResource("com/melvitix/pe/transformx/xml/packet.xsd", this.getClass().getClassLoader());
            if (logger.isDebugEnabled()) {
                logger.debug("load default schema location:" + resource.getURL() + "[" + resource.exists() + "]");
            }
            InputSource source = new InputSource(resource.getInputStream());
            source.setPublicId(publicId);
            source.setSystemId(systemId);
            return source;
        }
        // Returning null, either because no delegate is set or because the delegate found nothing,
        // tells the SAX parser to open the systemId itself.
        return delegatingEntityResolver == null ? null :
                delegatingEntityResolver.resolveEntity(publicId, systemId);
    }

    public void setDelegatingEntityResolver(EntityResolver delegatingEntityResolver) {
        this.delegatingEntityResolver = delegatingEntityResolver;
    }
}
