/*
 * Loads XML definition files into DOM documents using Spring's DefaultDocumentLoader, with XSD
 * validation and namespace awareness switched on. Schema references are resolved by a
 * DefaultEntityResolver, which serves the bundled default schema and passes other schemas to a
 * replaceable delegate. Parse warnings and errors go to a SimpleSaxErrorHandler that logs them.
 */
package com.melvitix.pe.transformx.xml;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.xml.DefaultDocumentLoader;
import org.springframework.beans.factory.xml.DocumentLoader;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.xml.SimpleSaxErrorHandler;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;

/**
 * 加载xml文档
 */
public class TransformerDefinitionReader {
    private static final Log logger = LogFactory.getLog(TransformerDefinitionReader.class);
    private DocumentLoader documentLoader = new DefaultDocumentLoader();
    private ErrorHandler errorHandler = new SimpleSaxErrorHandler(logger);
    private DefaultEntityResolver entityResolver;

    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    public void setEntityResolver(EntityResolver entityResolver) {
        // Replaces only the delegate inside the DefaultEntityResolver, so the default schema
        // location is still served from the bundled file.
        this.entityResolver.setDelegatingEntityResolver(entityResolver);
    }

    public TransformerDefinitionReader(ResourceLoader resourceLoader) {
        this.entityResolver = new DefaultEntityResolver(resourceLoader);
    }

    /**
     * The final true makes the parser namespace-aware, which the parser's namespace-URI and
     * local-name lookups depend on.
     */
    public Document doLoad(InputSource inputSource) throws Exception {
        return this.documentLoader.loadDocument(
                inputSource, this.entityResolver, this.errorHandler, XmlBeanDefinitionReader.VALIDATION_XSD, true);
    }

}
