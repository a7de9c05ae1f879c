/*
 * A SAX handler that turns an XML configuration document into a tree of objects. startElement
 * creates one object per tag, from a Spring bean or from a class found in the mapping properties,
 * pushes it on a stack and copies the tag's attributes into it; characters appends text to the
 * object on top; endElement pops it, resolves it if it is an ElementResolver, and attaches the
 * result to the new top according to the parent's type. The last object popped, the document root,
 * is read back with getRootObject. resolveEntity loads DTDs from the classpath under entityPath.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.stream.NameValuePair;
import com.melvitix.pe.util.config.ContentAware;
import com.melvitix.pe.util.config.Element;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Xml DocumentHandler class
 * 
 */
public class XmlParserHandler extends DefaultHandler {

	/**
	 * Class used when the mapping has no entry for a tag or when creating the mapped object fails.
	 */
	private static final String DEFAULT_RESOLVER = "com.melvitix.pe.transform.stream.xml.StringElementResolver";

	/**
	 * Holds the last object popped by endElement; once the document ends this is the outermost
	 * element.
	 */
	private Object rootObject;

	/**
	 * Read only by normalize, where it makes CR and LF come out as numeric references.
	 */
	protected boolean canonical = false;

	/**
	 * Objects of the elements still open, innermost on top; a new stack is created by
	 * startDocument.
	 */
	private Stack elementStack;

	/**
	 * Tag local name to class name; consulted only when no application context is given.
	 */
	private Properties mapping;

	/**
	 * Tag local name to a replacement key; endElement reads it for children of Map and
	 * NameValuePairResolver parents, so it must be set before documents with such parents are
	 * parsed.
	 */
	private Properties tagAlias;

	/**
	 * Joined directly to the file name, so it should end with '/': "/dtd/" plus "trans.dtd" gives
	 * "/dtd/trans.dtd", while "/dtd" would give "/dtdtrans.dtd".
	 */
	private String entityPath = "/";

	static Log log = LogFactory.getLog(XmlParserHandler.class);

	private ApplicationContext applicationContext = null;

	/**
	 * Sole constructor.
	 * 
	 * @throws UnsupportedEncodingException
	 */
	protected XmlParserHandler(ApplicationContext applicationContext)
			throws UnsupportedEncodingException {
		this.applicationContext = applicationContext;
	}

	public Properties getMapping() {
		return mapping;
	}

	public void setMapping(Properties mapping) {
		this.mapping = mapping;
	}

	/**
	 * Get the rootObject.
	 * 
	 * @return Returns the rootObject.
	 */
	public Object getRootObject() {
		// Drops the element stack as it returns the root; only startDocument creates a new one.
		elementStack = null;
		return rootObject;
	}

	/**
	 * Warning.
	 */
	public void warning(SAXParseException ex) throws SAXException {
		log.warn("sax parsing warning!", ex);
	}

	/**
	 * Error.
	 */
	public void error(SAXParseException ex) throws SAXException {
		log.error("sax parsing error!", ex);
		// Rethrowing stops the parse on any error, while warnings are only logged.
		throw ex;
	}

	/**
	 * Fatal error.
	 */
	public void fatalError(SAXParseException ex) throws SAXException {
		log.fatal("sax parsing fatal!", ex);
		throw ex;
	}

	/**
	 * Start document.
	 */
	public void startDocument() {
		elementStack = new Stack();
	} // startDocument()

	/**
	 * End document.
	 */
	public void endDocument() {
	} // endDocument()

	/**
	 * Start element.
	 * 
	 * @param uri
	 *            Namespace URI.
	 * @param localName
	 *            Element local name.
	 * @param qName
	 *            Element qualified name.
	 * @param attributes
	 *            Element attributes.
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		try {
			Object obj = null;
			try {

				// With a Spring context the object for <amt> is the bean named xmltag.amt;
				// otherwise the class is instantiated through its no-argument constructor.
				if (applicationContext != null)
					obj = applicationContext.getBean("xmltag." + localName);
				else {
					String nodeClassName = null;
					if ((nodeClassName = (String) mapping
							.getProperty(localName)) == null)
						nodeClassName = DEFAULT_RESOLVER;

					obj = Class.forName(nodeClassName).newInstance();
				}
			} catch (Exception e) {
				// Any creation failure, such as a missing bean or class, falls back to the default
				// resolver; if even that fails, the tag is skipped without a push.
				log.error("startElement: " + localName
						+ " fail to new instance", e);
				try {
					obj = Class.forName(DEFAULT_RESOLVER).newInstance();
				} catch (Exception ex) {
					log.error("startElement:" + localName, ex);
					return;
				}
			}
			// Once created, the object is pushed before its attributes are set, so an attribute
			// that fails to set is logged below and the object is still pushed.
			elementStack.push(obj);

			if (attributes.getLength() > 0) {
				// A Map object takes every attribute as a key/value pair and gets no name.
				if (obj instanceof Map) {
					// 是map的情况下，直接将属性当做map的key-value
					Map map = (Map) obj;
					for (int i = 0; i < attributes.getLength(); i++)
						map.put(attributes.getLocalName(i),
								attributes.getValue(i));
				} else {
					// An Element receives the tag name here only when the tag has attributes.
					if (obj instanceof Element) {
						Element element = (Element) obj;
						element.setName(localName);
					}
					// Other objects get attributes as bean properties; an attribute without a
					// writable property is logged and skipped.
					if (!(obj instanceof StringElementResolver)) {
						BeanWrapperImpl bean = new BeanWrapperImpl(obj);
						for (int i = 0; i < attributes.getLength(); i++)
							if (bean.isWritableProperty(attributes.getLocalName(i)))
								bean.setPropertyValue(attributes.getLocalName(i),
										attributes.getValue(i));
							else
								log.warn("startElement: " + localName + " ignore attribute:"
										+ attributes.getLocalName(i));
					}
				}
			}

		} catch (Exception e) {
			// Errors are logged, not rethrown, so parsing goes on after a bad element.
			log.error("startElement: " + localName, e);
		}
	} // startElement(String,String,String,Attributes)

	/**
	 * End element.
	 * 
	 * @param uri
	 *            Namespace URI.
	 * @param localName
	 *            Element local name.
	 * @param qName
	 *            Element qualified name.
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		try {
			rootObject = elementStack.pop();
			// A resolver is replaced by the object it resolves to, and that result is what gets
			// attached to the parent.
			if (rootObject instanceof ElementResolver)
				rootObject = ((ElementResolver) rootObject).resolve();
			if (this.elementStack.size() > 0) {
				Object temp = elementStack.peek();
				if (temp instanceof Map) {
					// 如果是namevaluePair的则会使用name-value的形式存放
					if (rootObject instanceof NameValuePair) {
						NameValuePair nvp = (NameValuePair) rootObject;
						((Map) temp).put(nvp.getName(), nvp.getValue());
					}// 如果是Merge2ParentMap，则自身要合并到父map
					else if (rootObject instanceof Merge2ParentMap)
						((Map) temp).putAll((Map) rootObject);
					else {
						// 否则如果是普通的hashmap的children或者是valueobject的map，会使用tag/key 作为key
						String ename = tagAlias.getProperty(localName);
						// Without an alias, repeated tags collect into a list: the first <item> is
						// stored as is, the second replaces it with a PeArrayList of both, and a
						// third is appended. Checking for PeArrayList rather than List keeps a
						// value that is itself a list from being appended to.
						if (ename == null) {
							Object obj = ((Map) temp).get(localName);
							if (obj == null) {
								((Map) temp).put(localName, rootObject);
							} else if (obj instanceof PeArrayList)
								((List) obj).add(rootObject);
							else {
								List list = new PeArrayList();
								list.add(obj);
								list.add(rootObject);
								((Map) temp).put(localName, list);
							}
						} else {
							((Map) temp).put(ename, rootObject);
						}
					}
				} else if (temp instanceof Collection)
					((Collection) temp).add(rootObject);
				else if (temp instanceof NameValuePairResolver) {
					NameValuePairResolver resolver = (NameValuePairResolver) temp;
					String ename = tagAlias.getProperty(localName);
					if (ename == null)
						ename = localName;

					// Under a NameValuePairResolver only children keyed "name" or "value", after
					// aliasing, are used.
					if ("name".equals(ename)) {
						resolver.setName(rootObject);
					} else if ("value".equals(ename)) {
						resolver.setValue(rootObject);
					} else {
						log
								.warn("NameValuePair find a invalid child:"
										+ ename);
					}
				} else if (temp instanceof Element) {
					// An Element child gets its parent link before being added, so it can reach
					// the parent during addChild.
					Element p = (Element) temp;
					if (rootObject instanceof Element) {
						((Element) rootObject).setParent(p);
					}
					p.addChild(rootObject);
				}
			} else
			{
				// With the stack empty this object is the document root, so it gets no parent.
				if (rootObject instanceof Element) {
					((Element) rootObject).setParent(null);
				}
			}

		} catch (Exception e) {
			log.error("endElement", e);
		}
	} // endElement(String,String,String)

	/**
	 * Characters.
	 * 
	 * @param ch
	 *            Character content.
	 * @param start
	 *            Start index of characters to copy.
	 * @param length
	 *            Number of appropriate characters.
	 */
	public void characters(char[] ch, int start, int length) {
		try {
			// SAX may deliver one text node in several calls, so each piece is appended to any
			// content already stored.
			Object temp = elementStack.peek();
			if (temp instanceof ContentAware && ch != null & length > 0) {
				ContentAware msa = (ContentAware) temp;
				String content = msa.getContent();
				if (content == null)
					msa.setContent(new String(ch, start, length));
				else
					msa.setContent(content + new String(ch, start, length));
			}
		} catch (Exception e) {
			log.error("character", e);
		}
	} // characters(char[],int,int)

	/**
	 * Normalizes the given string.
	 * 
	 * @param s
	 *            The string to normalize.
	 */
	protected String normalize(String s) {
		StringBuffer str = new StringBuffer();
		// A null string is treated as empty and yields an empty result.
		int len = (s != null) ? s.length() : 0;
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<':
				str.append("&lt;");
				break;
			case '>':
				str.append("&gt;");
				break;
			case '&':
				str.append("&amp;");
				break;
			case '"':
				str.append("&quot;");
				break;
			case '\r':
			case '\n':
				// In canonical mode CR and LF are written as numeric references, &#13; and &#10;.
				// The apostrophe is never escaped here.
				if (canonical) {
					str.append("&#");
					str.append(Integer.toString(ch));
					str.append(';');
					break;
				}
				// else, default append char
			default:
				str.append(ch);
			}
		}
		return (str.toString());

	} // normalize(String):String

	/** Resolves entities. */
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException {
		try {
			// Returning null lets the parser open the system id itself.
			if (systemId == null || systemId.equals(""))
				return null;

			// Only the last path segment of the system id is kept, so "dtd/trans.dtd" with the
			// default entityPath is looked up as "/trans.dtd".
			int i = systemId.lastIndexOf('/') == -1 ? 0 : systemId
					.lastIndexOf('/') + 1;

			Resource resource = new ClassPathResource(entityPath
					+ systemId.substring(i), this.getClass());
			InputSource src = new InputSource(resource.getInputStream());
			src.setPublicId(publicId);
			src.setSystemId(systemId);
			return src;
		} catch (Exception ex) {
			try {
				if (systemId == null || systemId.equals(""))
					return null;
				// If the entityPath lookup fails, the whole system id is tried from the classpath
				// root.
				Resource resource = new ClassPathResource("/" + systemId, this
						.getClass());
				InputStream is = resource.getInputStream();
				InputSource src = new InputSource(is);
				src.setPublicId(publicId);
				src.setSystemId(systemId);
				return src;
			} catch (Exception e) {
				// The error carries the exception from the first lookup, not from this second one.
				throw new PeRuntimeException(
						"pe.transform.tail_to_resolveEntity", ex);
			}
		}
	} // resolveEntity(String,String):InputSource

	/**
	 * 设置标签别名
	 * 
	 * @param properties
	 */
	public void setTagAlias(Properties properties) {
		this.tagAlias = properties;
	}

	/**
	 * 设置dtd所在的类路径。
	 * 
	 * @param string
	 */
	public void setEntityPath(String string) {
		entityPath = string;
	}
}
