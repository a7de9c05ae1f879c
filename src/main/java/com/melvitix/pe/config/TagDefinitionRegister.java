/*
 * Reads a tag definitions XML file from the classpath into a name-keyed registry of TagDefinition
 * trees. loadTagDefinitions parses the file with a DOM builder, wraps each parse or read failure
 * in BeanDefinitionStoreException and closes the stream afterwards. registerTagDefinitions then
 * takes each tag element directly under the root. parseTagDefinition builds each one recursively,
 * turning attribute children into typed attributes and element children into nested definitions.
 * Repeated loads add to the same map, and a later tag with an existing name replaces the earlier
 * one; getTagDefinition returns null for unknown names.
 */
package com.melvitix.pe.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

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
  /** Default classpath location of the tag definitions file */
  public static String DEFAULT_DEFINITION_PATH = "/com/melvitix/pe/config/tag-definitions.xml";

  private static Log logger = LogFactory.getLog(TagDefinitionRegister.class);

  /**
   * Whether to turn on validating parsing. Off by default.
   */
  private boolean validating;

  /**
   * Element and attribute names expected in the definitions file: tag, attribute and element name
   * child elements, and the rest name attributes on them.
   */
  private static String tagElementName = "tag";

  private static String nameAttribute = "name";

  private static String defaultClassAttribute = "default-class";

  private static String interfacesAttribute = "interfaces";

  private static String attributeElementName = "attribute";

  private static String typeAttribute = "type";

  private static String elementElementName = "element";

  private static String keyAttribute = "key";

  private static String refAttribute = "ref";

  /**
   * Maps tag name to its top-level TagDefinition.
   */
  private Map tagDefinitions = new HashMap(7);

  public void loadTagDefinitions(String resourceLocation) throws BeansException {
    Resource resource = null;
    // Any location is resolved as a classpath resource relative to this class, so a path without a
    // leading slash is looked up in this class's package.
    if (resourceLocation == null || resourceLocation.length() == 0) {
      resource = new ClassPathResource(DEFAULT_DEFINITION_PATH, TagDefinitionRegister.class);
    } else {
      resource = new ClassPathResource(resourceLocation, TagDefinitionRegister.class);
    }
    InputStream is = null;
    try {
      logger.info("Loading XML tag definitions from " + resource);
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      logger.debug("Using JAXP implementation [" + factory + "]");
      factory.setValidating(this.validating);
      DocumentBuilder docBuilder = factory.newDocumentBuilder();
      is = resource.getInputStream();
      Document doc = docBuilder.parse(is);
      registerTagDefinitions(doc, resource);
    } catch (ParserConfigurationException ex) {
      throw new BeanDefinitionStoreException("Parser configuration exception parsing XML from " + resource, ex);
    } catch (SAXParseException ex) {
      throw new BeanDefinitionStoreException("Line " + ex.getLineNumber() + " in XML document from " + resource
        + " is invalid", ex);
    } catch (SAXException ex) {
      throw new BeanDefinitionStoreException("XML document from " + resource + " is invalid", ex);
    } catch (IOException ex) {
      throw new BeanDefinitionStoreException("IOException parsing XML document from " + resource, ex);
    } finally {
      // is stays null if the resource could not be opened, so close is skipped. A close failure is
      // only logged, so it does not hide the outcome of the parse.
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
    int tagFound = 0;
    // Only direct children of the root are scanned; text, comments and elements with other names
    // are skipped.
    for (int i = 0; i < nl.getLength(); i++) {
      Node node = nl.item(i);
      if (node instanceof Element && tagElementName.equals(node.getNodeName())) {
        tagFound++;
        TagDefinition tagDefinition = this.parseTagDefinition(null, (Element) node, resource);
        this.tagDefinitions.put(tagDefinition.getTagName(), tagDefinition);
        logger.debug("Registering tag definition with name '" + tagDefinition.getTagName() + "'");
      }
    }
    logger.debug(new StringBuffer("Found ").append(tagFound).append(" <").append(tagElementName).append(
      "> elements defining tags.").toString());
  }

  protected TagDefinition parseTagDefinition(TagDefinition parent, Element ele, Resource resource) {
    String name = ele.getAttribute(nameAttribute);
    // DOM getAttribute returns "" for an absent attribute, so the empty check is what catches a
    // missing name.
    if (name == null || "".equals(name)) {
      throw new BeanDefinitionStoreException(resource.getDescription(), "", "tag definition has no 'name'");
    }
    // "a.X, b.Y;c.Z" gives ["a.X","b.Y","c.Z"]: a comma, semicolon or space splits, tokens are
    // trimmed and empty ones dropped, so an absent attribute yields an empty array.
    String[] interfaces = StringUtils.tokenizeToStringArray(ele.getAttribute(interfacesAttribute), ",; ", true, true);
    // An absent default-class attribute yields "", not null.
    String defaultImpl = ele.getAttribute(defaultClassAttribute);
    TagDefinition td = new TagDefinition(parent, name, interfaces, defaultImpl);
    NodeList nl = ele.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node node = nl.item(i);
      if (node instanceof Element) {
        if (attributeElementName.equals(node.getNodeName())) {
          // An attribute child without a name is stored under "".
          String nameAttr = ((Element) node).getAttribute(nameAttribute);
          String typeAttr = ((Element) node).getAttribute(typeAttribute);
          td.setAttribute(nameAttr, new TagDefinition.Attribute(nameAttr, typeAttr));
        } else if (elementElementName.equals(node.getNodeName())) {
          String nameAttr = ((Element) node).getAttribute(nameAttribute);
          String typeAttr = ((Element) node).getAttribute(typeAttribute);
          String keyAttr = ((Element) node).getAttribute(keyAttribute);
          // The element child is parsed as a full tag definition with td as parent, so it must
          // have a non-empty name or the whole load fails. Its own attribute and element children
          // nest further in the same way.
          TagDefinition etd = this.parseTagDefinition(td, (Element) node, resource);
          etd.setName(nameAttr);
          etd.setType(typeAttr);
          etd.setKey(keyAttr);
          td.setElement(nameAttr, etd);
        }
      }
    }
    return td;
  }

  public TagDefinition getTagDefinition(String tagName) {
    return (TagDefinition) this.tagDefinitions.get(tagName);
  }
}
