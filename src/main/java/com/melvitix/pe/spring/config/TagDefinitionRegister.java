/*
 * Reads a tag-definitions XML from the classpath with a DOM parser and turns every top-level "tag"
 * element into a TagDefinition tree, stored by tag name. loadTagDefinitions resolves the resource,
 * parses it and wraps any parse or I/O failure in a BeanDefinitionStoreException. It then hands
 * the document to registerTagDefinitions, which calls loadTagDefinition recursively for nested
 * "element" children. Lookups go through getTagDefinition and getTags once loading has finished.
 * Loading again adds to the map and replaces entries with the same name; it does not clear the map
 * first.
 */
package com.melvitix.pe.spring.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class TagDefinitionRegister {

    /**
     * The leading slash makes this an absolute classpath path, so the class passed with it does
     * not change where the file is found.
     */
    public final static String DEFAULT_DEFINITION_PATH = "/com/melvitix/pe/spring/config/tag-definitions.xml";

    private static Log logger = LogFactory.getLog(TagDefinitionRegister.class);

    /**
     * Whether to use XML validation. Default is <code>false</code>.
     */
    private boolean validating;

    private final static String TAG_ELEMENT = "tag";

    private final static String NAME_ATTR = "name";

    private final static String DEFAULT_CLASS_ATTR = "default-class";

    private final static String INTERFACES_ATTR = "interfaces";

    private final static String ATTR_ELEMENT = "attribute";

    private final static String TYPE_ATTR = "type";
    
    private final static String ELEMENT_ELEMENT = "element";
    
    private final static String KEY_ATTR = "key";
    
    private Map<String, TagDefinition> tagDefinitions = new HashMap<String, TagDefinition>(7);

    /**
     * A null or empty argument selects the default file; any other value is resolved by
     * ClassPathResource against this class, so a relative path is looked up in this class's
     * package.
     */
    public void loadTagDefinitions(String res) throws BeansException {

        Resource resource = null;
        if (res == null || res.length() == 0) {
            resource = new ClassPathResource(DEFAULT_DEFINITION_PATH, TagDefinitionRegister.class);
        } else {
            resource = new ClassPathResource(res, TagDefinitionRegister.class);
        }

        InputStream is = null;
        try {
            logger.info("Loading XML tag definitions from " + resource + "");

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            logger.debug("Using JAXP implementation [" + factory + "]");
            // No member of this class sets validating, so the parser only checks that the XML is
            // well formed.
            factory.setValidating(this.validating);

            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            is = resource.getInputStream();
            Document doc = docBuilder.parse(is);
            registerTagDefinitions(doc, resource);
        } catch (ParserConfigurationException ex) {
            throw new BeanDefinitionStoreException(
                    "Parser configuration exception parsing XML from " + resource, ex);
        } catch (SAXParseException ex) {
            // SAXParseException must be caught before SAXException, its superclass; it is split
            // out so the message can report the line number of the error.
            throw new BeanDefinitionStoreException("Line " + ex.getLineNumber()
                    + " in XML document from " + resource + " is invalid", ex);
        } catch (SAXException ex) {
            throw new BeanDefinitionStoreException("XML document from " + resource
                    + " is invalid", ex);
        } catch (IOException ex) {
            throw new BeanDefinitionStoreException("IOException parsing XML document from "
                    + resource, ex);
        } finally {
            // The stream is still null if the failure came before getInputStream, for example from
            // a parser configuration error.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    logger.warn("Could not close InputStream", ex);
                }
            }
        }
    }

    protected void registerTagDefinitions(Document doc, Resource resource) {
        logger.debug("Loading tag definitions");
        Element root = doc.getDocumentElement();

        NodeList nl = root.getChildNodes();
        int tagDefinitionCounter = 0;
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            // Only direct children of the root named "tag" count; text, comments and other
            // elements are skipped, and deeper levels are not searched here.
            if (node instanceof Element && TAG_ELEMENT.equals(node.getNodeName())) {
                tagDefinitionCounter++;
                TagDefinition tagDefinition = loadTagDefinition(null, (Element) node, resource);
                // A repeated tag name replaces the earlier definition, but the counter still
                // counts both, so the logged count can exceed the number of registered tags.
                this.tagDefinitions.put(tagDefinition.getTagName(), tagDefinition);
                logger.debug("Registering tag definition with name '"
                        + tagDefinition.getTagName() + "'");
            }
        }
        logger.debug("Found " + tagDefinitionCounter + " <" + TAG_ELEMENT
                + "> elements defining tags.");
    }

    /**
     * Recursive: a top-level tag is passed a null parent, and each nested "element" is parsed by
     * this same method with the current definition as its parent.
     */
    protected TagDefinition loadTagDefinition(TagDefinition parent, Element ele, Resource resource){
        String name = ele.getAttribute(NAME_ATTR);
        // DOM getAttribute returns an empty string for a missing attribute, so this check catches
        // an absent name, and it applies to nested elements as well.
        if (name == null || "".equals(name) ) {
            throw new BeanDefinitionStoreException(resource.getDescription(), "",
                    "tag definition has no '" + NAME_ATTR + "'");
        }
        // Splits on commas, semicolons and spaces, trims each part and drops empty parts: "a.B,
        // c.D" gives ["a.B", "c.D"], and a missing attribute gives an empty array.
        String[] interfaces = StringUtils.tokenizeToStringArray(ele.getAttribute(INTERFACES_ATTR),",; ", true, true);
        String defaultClass = ele.getAttribute(DEFAULT_CLASS_ATTR);
        TagDefinition tagDefinition = new TagDefinition(parent, name, interfaces, defaultClass);
        NodeList nl = ele.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                if (ATTR_ELEMENT.equals(node.getNodeName())) {
                    String attrName = ((Element) node).getAttribute(NAME_ATTR);
                    String type = ((Element) node).getAttribute(TYPE_ATTR);
                    // An attribute declared without a name or type is stored with empty strings
                    // rather than rejected.
                    tagDefinition.setAttribute(attrName, new TagDefinition.Attribute(attrName, type));
                } else if (ELEMENT_ELEMENT.equals(node.getNodeName())){
                    String eleName = ((Element) node).getAttribute(NAME_ATTR);
                    String type = ((Element) node).getAttribute(TYPE_ATTR);
                    String key = ((Element) node).getAttribute(KEY_ATTR);
                    // The nested element is parsed as a full tag definition, so it may have its
                    // own interfaces, default-class, attributes and deeper elements; name, type
                    // and key are set afterwards.
                    TagDefinition sub =  loadTagDefinition(tagDefinition, (Element) node,resource);
                    sub.setName(eleName);
                    sub.setType(type);
                    sub.setKey(key);
                    tagDefinition.setElement(eleName, sub);
                }
            }
        }
        return tagDefinition;
    }

    public TagDefinition getTagDefinition(String tag) {
        return this.tagDefinitions.get(tag);
    }

    public Set<String> getTags() {
        // The key set is a live view of the map, so it reflects any later loads.
        return this.tagDefinitions.keySet();
    }
}
