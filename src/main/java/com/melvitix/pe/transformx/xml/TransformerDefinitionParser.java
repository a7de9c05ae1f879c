/*
 * Builds a tree of config Element objects from an XML stream. The reader loads a DOM with XSD
 * validation, then parseElement walks it depth-first. For each DOM element it finds a class name,
 * loads and caches that class, creates an instance, copies the element's attributes onto it and
 * links it under its parent. An element with no class mapping in a non-default namespace is passed
 * to the NamespaceHandler. The namespace handler and tag-mapping resolver have defaults that the
 * setters can replace.
 */
package com.melvitix.pe.transformx.xml;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;
import com.melvitix.pe.utils.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TransformerDefinitionParser {

    private static final Log logger = LogFactory.getLog(TransformerDefinitionParser.class);
    private ApplicationContext applicationContext;
    private ElementFactory elementFactory;
    private TransformerDefinitionReader reader;
    private NamespaceHandler namespaceHandler = new DefaultNamespaceHandler();
    private TagMappingResolver tagMappingResolver = new DelegatingTagMappingResolver();
    private Map<String, String> tagMapping;
    /**
     * Filled by getElementByTagName and used only there, so a given tag's class is resolved and
     * loaded once per parser.
     */
    private Map<String, Class<?>> tagClassMaaping = new HashMap<String, Class<?>>();
    /**
     * Stays an empty Properties object if tagmapping.properties cannot be read, so the
     * default-namespace fallback then finds nothing.
     */
    private static Properties defaultTagMapping = new Properties();

    static {
        loadDefaultTagMapping();
    }

    private static synchronized void loadDefaultTagMapping() {
        InputStream in = null;
        try {
            Properties props = new Properties();
            in = TransformerDefinitionParser.class.getResourceAsStream("tagmapping.properties");
            props.load(in);
            defaultTagMapping = props;
        } catch (IOException e) {
            logger.error("load default tagmapping error:" + e.getMessage());
        } finally {
            IOUtil.closeInputStream(in);
        }
    }

    /**
     * 获取元素对映的类名
     *
     * @param ele
     * @return
     */
    protected String resolveClassName(Element ele) {
        // Lookup order is the resolver for any namespace first, and then, only for the default
        // namespace, the injected tagMapping followed by the bundled defaults. For example, a
        // default-namespace element with local name "x" that the resolver does not know is looked
        // up in tagMapping.get("x") and then in defaultTagMapping.
        String className = tagMappingResolver.resolveClassName(ele);
        if (className == null && TransformerUtils.isDefaultNamespace(ele.getNamespaceURI())) {
            if (className == null && tagMapping != null) {
                className = tagMapping.get(ele.getLocalName());
            }

            if (className == null) {
                className = defaultTagMapping.getProperty(ele.getLocalName());
            }
        }
        return className;
    }

    /**
     * 创建对象
     *
     * @param ele
     * @return
     */
    protected com.melvitix.pe.util.config.Element getElementByTagName(Element ele) {
        // For example, node name "p:item" in namespace "urn:a" gives the key "{urn:a}p:item", and
        // an element with no namespace gives "{null}item".
        String tagName = "{" + ele.getNamespaceURI() + "}" + ele.getNodeName();
        // Keyed by the namespace URI and the qualified node name, so the same name under two
        // prefixes or two namespaces is resolved and cached separately.
        Class<?> clazz = tagClassMaaping.get(tagName);
        if (clazz == null) {
            String className = resolveClassName(ele);
            // Returning null lets parseElement try the namespace handler instead.
            if (className == null) return null;

            try {
                // Initialises the class through the context's class loader when there is a
                // context. Otherwise Class.forName uses this class's loader.
                clazz = applicationContext == null ? Class.forName(className) :
                        Class.forName(className, true, applicationContext.getClassLoader());
                tagClassMaaping.put(tagName, clazz);
            } catch (ClassNotFoundException e) {
                throw new PeRuntimeException("class " + className + " not found for mapping to element " +
                        TransformerUtils.elemrntToString(ele), e);
            }
        }
        try {
            // Only the Class is cached. Each matching DOM element gets a fresh instance from the
            // no-arg constructor.
            return (com.melvitix.pe.util.config.Element) clazz.newInstance();
        } catch (InstantiationException e) {
            throw new PeRuntimeException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new PeRuntimeException(e.getMessage(), e);
        }
    }

    public void setTagMapping(Map<String, String> tagMapping) {
        this.tagMapping = tagMapping;
    }

    public TransformerDefinitionParser(ApplicationContext applicationContext,
                                       ElementFactory elementFactory) {
        this.applicationContext = applicationContext;
        this.elementFactory = elementFactory;
        reader = new TransformerDefinitionReader(new DelegatingResourceLoader());
    }

    /**
     * The DOM's default encoding is passed to every parseElement call. It may be null, and the
     * debug line then shows "gbk", but null is still what gets passed.
     */
    public com.melvitix.pe.util.config.Element parse(InputStream is) throws Exception {
        InputSource source = new InputSource(is);
        Document doc = reader.doLoad(source);
        Element root = doc.getDocumentElement();
        String encoding = TransformerUtils.getDefaultEncoding(doc);
        if (logger.isDebugEnabled()) {
            logger.debug("set packet default encoding:" + (encoding == null ? "gbk" : encoding));
        }
        try {
            beforeParse(root);
            // The root has no parent, so it is returned unlinked, and afterParse runs even when
            // parsing throws.
            return parseElement(null, root, encoding);
        } finally {
            afterParse(root);
        }
    }

    protected void beforeParse(Element root) {
    }

    protected void afterParse(Element root) {
    }

    protected void linkParentChild(com.melvitix.pe.util.config.Element parent, com.melvitix.pe.util.config.Element child) {
        // Handles the root, which has a null parent, and skips linking for a child that was not
        // created.
        if (parent == null || child == null) return;
        child.setParent(parent);
        parent.addChild(child);
    }

    protected com.melvitix.pe.util.config.Element parseElement(com.melvitix.pe.util.config.Element parent, Element ele, String defaultDncoding) {
        com.melvitix.pe.util.config.Element transformer = getElementByTagName(ele);
        if (transformer != null) {
            // The factory comes first, as setters such as setMapping read its application context.
            if (transformer instanceof ElementFactoryAware) {
                ((ElementFactoryAware) transformer).setElementFactory(elementFactory);
            }
            TransformerUtils.setPropertiesFromElementAttrs(ele, transformer, defaultDncoding);
        } else if (!TransformerUtils.isDefaultNamespace(ele.getNamespaceURI())) {
            transformer = namespaceHandler.parse(ele, defaultDncoding);
        }

        if (transformer == null) return null;
        
        if (transformer instanceof ElementFactoryAware) {
            ((ElementFactoryAware) transformer).setElementFactory(elementFactory);
        }
        linkParentChild(parent, transformer);
        NodeList nodes = ele.getChildNodes();
        // Only element nodes are recursed into, so text and comments are skipped. Each child
        // attaches itself through linkParentChild, so the return value is not needed here.
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                parseElement(transformer, (Element) node, defaultDncoding);
            }
        }

        return transformer;
    }

    public void setReader(TransformerDefinitionReader reader) {
        this.reader = reader;
    }

    public TransformerDefinitionReader getReader() {
        return reader;
    }

    /**
     * Gives the reader the application context's resources when a context exists. It falls back to
     * a plain classpath resource when there is no context or the context's resource does not
     * exist.
     */
    private class DelegatingResourceLoader implements ResourceLoader {

        public Resource getResource(String location) {
            Resource resource = null;
            if (applicationContext != null) {
                resource = applicationContext.getResource(location);
            }
            if (resource == null || !resource.exists()) {
                resource = new ClassPathResource(location);
            }
            return resource;
        }

        /**
         * Falls back to the thread context class loader when there is no application context.
         */
        public ClassLoader getClassLoader() {
            if (applicationContext != null) {
                return applicationContext.getClassLoader();
            }
            return Thread.currentThread().getContextClassLoader();
        }
    }

    public void setNamespaceHandler(NamespaceHandler namespaceHandler) {
        this.namespaceHandler = namespaceHandler;
    }

    public void setTagMappingResolver(TagMappingResolver tagMappingResolver) {
        this.tagMappingResolver = tagMappingResolver;
    }
}
