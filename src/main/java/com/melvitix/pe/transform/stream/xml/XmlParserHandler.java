/*
 * Builds an object tree from SAX events. Each start tag makes an object, either a Spring bean or a
 * class picked by a type attribute, a tag mapping or a default, and pushes it on a stack with its
 * attributes copied in. Character data is appended to a ContentAware object on top of the stack.
 * Each end tag pops the object, turns an ElementResolver into its value and attaches the result to
 * the parent in a way that depends on the parent's kind. The last object popped is the root,
 * returned by getRootObject; startDocument must run first because it creates the stack.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.stream.NameValuePair;
import com.melvitix.pe.util.config.ContentAware;
import com.melvitix.pe.util.config.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.ResourceLoader;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParserHandler extends DefaultHandler {
	static Log log = LogFactory.getLog(XmlParserHandler.class);

	/**
	 * Read only by normalize to decide whether CR and LF become numeric character references; the
	 * constructor sets it false.
	 */
	protected boolean canonical;

	private Object currentObject;

	/**
	 * Objects of the currently open elements, innermost on top; index 0 is the outermost element's
	 * object.
	 */
	private Stack innerStack;

	/**
	 * Maps the value of the typeName attribute to a class name; checked before tagMapping.
	 */
	private Properties tagTypeMapping;

	/**
	 * Maps element local names to "class" or "class(param)"; loadTrsLevelMapping can replace it
	 * during a parse.
	 */
	private Properties tagMapping;

	/**
	 * Maps element local names to the key or property name used when a child is attached to its
	 * parent; unmapped names are used as they are.
	 */
	private Properties tagAlias;

	/**
	 * Attribute that selects a class through tagTypeMapping; it is not copied onto beans, but it
	 * is copied into Map objects.
	 */
	private String typeName = "ttype";

	/**
	 * When an element with this local name ends, its resolved value is used as the id for loading
	 * new tag and alias mappings.
	 */
	private String trsIdName;

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public void setTrsIdName(String trsIdName) {
		this.trsIdName = trsIdName;
	}

	/**
	 * Prefix put before the last path segment of an external entity's system id.
	 */
	private String entityPath = "/";

	/**
	 * Passed as the path to each ListMergeElementResolver.
	 */
	private String parserPrefix = "/";

	private ApplicationContext applicationContext = null;

	/**
	 * Used when no mapping matches a tag, and again when creating the mapped object fails.
	 */
	private String defaultClassName = "com.melvitix.pe.transform.stream.xml.StringElementResolver";

	public void setDefaultClassName(String defaultClassName) {
		this.defaultClassName = defaultClassName;
	}

	/**
	 * Each ListMergeElementResolver is given the current value and then the value is incremented;
	 * endElement uses it to build distinct map keys.
	 */
	private int listMergeElementCount = 0;

	private boolean usingApplicationContext;

	private ResourceLoader resourceLoader;

	/**
	 * When true and a resource loader is present, classes load through that loader's class loader
	 * instead of Class.forName.
	 */
	private boolean usingRLCL = false;

	private XmlStreamParser parser;

	protected XmlParserHandler(XmlStreamParser parser,
			boolean usingApplicationContext, ApplicationContext applicationContext,
			ResourceLoader resourceLoader, boolean usingRLCL)
			throws UnsupportedEncodingException {
		super();
		this.parser=parser;
		canonical = false;
		this.usingApplicationContext = usingApplicationContext;
		this.applicationContext = applicationContext;
		this.resourceLoader = resourceLoader;
		this.usingRLCL = usingRLCL;
	}

	public Properties getMapping() {
		return tagMapping;
	}

	public void setTypeMapping(Properties properties) {
		tagTypeMapping = properties;
	}

	public void setMapping(Properties properties) {
		tagMapping = properties;
	}

	/**
	 * After endDocument, currentObject holds the resolved value of the root element, because the
	 * root's end tag is the last one popped.
	 */
	public Object getRootObject() {
		innerStack = null;
		return currentObject;
	}

	/**
	 * sax parser warning
	 */
	public void warning(SAXParseException ex) throws SAXException {
		log.warn("sax parsing warning!", ex);
	}

	/**
	 * sax parser error
	 */
	public void error(SAXParseException ex) throws SAXException {
		log.error("sax parsing error!", ex);
		// Rethrowing stops the parse; warnings are only logged.
		throw ex;
	}

	/**
	 * sax parser fatal
	 */
	public void fatalError(SAXParseException ex) throws SAXException {
		log.fatal("sax parsing fatal!", ex);
		throw ex;
	}

	/**
	 * notfy a start of xml parsing
	 */
	public void startDocument() {
		innerStack = new Stack();
	}

	/**
	 * notify the end of xml parsing
	 */
	public void endDocument() {

	}

	/**
	 * start parsing element
	 */
	public void startElement(String namespaceURI, String localName, String qName,
			Attributes attrs) throws SAXException {
		try {
			Object tmpObject;
			try {
				// With an application context, the type attribute and the mappings are ignored and
				// the bean is looked up as "xmltag." plus the local name.
				if (this.usingApplicationContext
						&& this.applicationContext != null) {
					tmpObject = this.applicationContext.getBean("xmltag."
							+ localName);
				} else {
					Class aClass = null;
					String className = null;
					// Class lookup order is type attribute, then local name, then default; for
					// example ttype="x" with x=com.A in tagTypeMapping gives com.A.
					if (attrs != null) {
						String value = attrs.getValue(typeName);
						if (value != null) {
							className = tagTypeMapping.getProperty(value);
						}
					}
					if (className == null) {
						className = tagMapping.getProperty(localName);
						if (className == null) {
							className = defaultClassName;
						}
					}
					// "com.foo.R(abc)" yields class com.foo.R built with the String "abc"; a
					// missing ')' gives end -1, which fails the end <= start check.
					int start = className.indexOf('(');
					if (start > 0) {
						int end = className.indexOf(')');
						if (end <= start) {
							throw new IllegalArgumentException("tagMapping class format: class or class(xxx)");
						}
						String param = className.substring(start + 1, end);
						className = className.substring(0, start);
						if (usingRLCL && this.resourceLoader != null) {
							aClass = Class.forName(className, true, this.resourceLoader.getClassLoader());
						} else {
							aClass = Class.forName(className);
						}
						Constructor ctor = aClass.getConstructor(new Class[] { String.class });
						tmpObject = ctor.newInstance(new Object[] { param });
						// The resolver gets its tag name, the path prefix, the outermost object
						// when that object is a Map, and a sequence number.
						if (tmpObject instanceof ListMergeElementResolver) {
							ListMergeElementResolver resolver = (ListMergeElementResolver) tmpObject;
							resolver.setLocalName(localName);
							resolver.setPath(parserPrefix);
							if (innerStack.get(0) instanceof Map) {
								resolver.setContext((Map) this.innerStack.get(0));
							}
							resolver.setCount(this.listMergeElementCount++);
						}
					} else {
						if (usingRLCL && this.resourceLoader != null) {
							aClass = Class.forName(className, true, this.resourceLoader.getClassLoader());
						} else {
							aClass = Class.forName(className);
						}
						tmpObject = aClass.newInstance();
					}
				}
			} catch (Exception ee) {
				// If bean lookup, class loading or construction fails, the default class is used;
				// if that also fails, nothing is pushed for this element.
				log.error("startElement: " + localName + " fail to new instance", ee);
				try {
					Class aClass;
					if (usingRLCL && this.resourceLoader != null) {
						aClass = Class.forName(this.defaultClassName, true, this.resourceLoader.getClassLoader());
					} else {
						aClass = Class.forName(this.defaultClassName);
					}
					tmpObject = aClass.newInstance();
				} catch (Exception e) {
					log.error("startElement:" + localName, e);
					return;
				}

			}
			innerStack.push(tmpObject);
			if (attrs.getLength() > 0) {
				// A Map receives every attribute as given, keyed by its local name.
				if (tmpObject instanceof Map) {
					Map map = (Map) tmpObject;
					int len = attrs.getLength();
					for (int i = 0; i < len; i++) {
						String lname = attrs.getLocalName(i);
						String value = attrs.getValue(i);
						map.put(attrs.getLocalName(i), attrs.getValue(i));
					}

				} else {
					if (tmpObject instanceof Element) {
						((Element) tmpObject).setName(localName);
					}
					// A StringElementResolver receives no attributes.
					if (!(tmpObject instanceof StringElementResolver)) {
						BeanWrapperImpl bean = new BeanWrapperImpl(tmpObject);
						int len = attrs.getLength();
						for (int i = 0; i < len; i++) {
							String lname = attrs.getLocalName(i);
							// Names with '.' or '[' would be read by BeanWrapperImpl as nested or
							// indexed paths, so they are skipped.
							if (!isSimpleProperty(lname)) {
								log.warn("startElement: " + localName + " ignore attribute:" + lname);
								continue;
							}
							if (!lname.equals(typeName)) {
								lname = attrs.getLocalName(i);
								// Decapitalizes the name the JavaBeans way: "Name" becomes "name",
								// "X" becomes "x", and "URL" stays as it is because its second
								// letter is uppercase.
								char firstChar = lname.charAt(0);
								if (Character.isUpperCase(firstChar)
										&& (lname.length() < 2 || Character
												.isLowerCase(lname.charAt(1)))) {
									lname = Character.toLowerCase(firstChar)
											+ lname.substring(1);
								}
								if (bean.isWritableProperty(lname)) {
									bean.setPropertyValue(lname, attrs.getValue(i));
								} else {
									log.warn("startElement: " + localName + " ignore attribute:" + lname);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("startElement: " + localName, e);
		}
	}

	/**
	 * Rejects null and any name that BeanWrapperImpl would treat as a property path rather than a
	 * single property.
	 */
	private static boolean isSimpleProperty(String name) {
		return name != null && name.indexOf('.') < 0 && name.indexOf('[') < 0;
	}

	/**
	 * Exceptions are swallowed, so an assignment that finished before the failure stays in effect
	 * and the one after it does not happen.
	 */
	private void loadTrsLevelMapping(String trsId) {
		try {
			this.tagMapping = this.parser.loadTrsTag(trsId);
			this.tagAlias = this.parser.loadTrsAlias(trsId);
		} catch (Exception e) {

		}

	}

	/**
	 * parse an element end
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		try {
			// Pops the element's own object, which startElement pushed.
			currentObject = innerStack.pop();
			boolean listMerged = currentObject instanceof ListMergeElementResolver;
			if (currentObject instanceof ElementResolver) {
				currentObject = ((ElementResolver) currentObject).resolve();
				if (this.trsIdName != null && localName.equals(this.trsIdName)) {
					// The resolved value must be a String, otherwise the cast fails and the error
					// is logged by the outer catch.
					loadTrsLevelMapping((String) currentObject);
				}
			}
			if (innerStack.size() > 0) {
				Object top = innerStack.peek();
				if (top instanceof Map) {
					// A NameValuePair adds a single name-to-value entry to the parent map.
					if (currentObject instanceof NameValuePair) {
						NameValuePair pair = (NameValuePair) currentObject;
						((Map) top).put(pair.getName(), pair.getValue());
						return;
					}
					if (currentObject instanceof Merge2ParentMap) {
						// A prefixed merge writes each entry under alias plus "_" plus its key, so
						// alias "addr" and key "city" give "addr_city"; a plain merge copies the
						// keys unchanged.
						if (currentObject instanceof Merge2ParentMapWithPrefix) {
							String alias = tagAlias.getProperty(localName);
							if (alias == null) {
								alias = localName;
							}
							Iterator it = ((Map) currentObject).entrySet()
									.iterator();
							while (it.hasNext()) {
								Map.Entry entry = (Map.Entry) it.next();
								((Map) top).put(alias + "_" + entry.getKey(),
										entry.getValue());
							}
						} else {
							((Map) top).putAll((Map) currentObject);
						}
						return;
					}

					// A repeated child is collected into a list: the first value is stored
					// directly, the second turns the entry into a PeArrayList holding both, and
					// later ones are appended.
					String alias = tagAlias.getProperty(localName);
					if (alias == null) {
						alias = localName;
					}
					Map topMap = (Map) top;
					Object object = topMap.get(alias);
					if (object==null) {
						((Map) top).put(alias, currentObject);
					} else {
						// For list-merge children after the first, the key carries the sequence
						// number; with a count of 3, "rows" becomes "rows$2".
						if(listMerged && this.listMergeElementCount>1){
							((Map) top).put(alias+"$"+(this.listMergeElementCount-1), currentObject);
						}else if(object instanceof PeArrayList) {
							List list = (List) object;
							list.add(currentObject);
						}else{
							List list = new PeArrayList();
							list.add(object);
							list.add(currentObject);
							topMap.put(alias, list);
						}
					}
				} else if (top instanceof Collection) {
					((Collection) top).add(currentObject);
				} else if (top instanceof com.melvitix.pe.transform.stream.xml.NameValuePairResolver) {
					com.melvitix.pe.transform.stream.xml.NameValuePairResolver pairResolver = (com.melvitix.pe.transform.stream.xml.NameValuePairResolver) top;
					String alias = tagAlias.getProperty(localName);
					if (alias == null) {
						alias = localName;
					}
					// After alias lookup, only children named "name" and "value" are used; all
					// others are logged.
					if ("name".equals(alias)) {
						pairResolver.setName(currentObject);
					} else if ("value".equals(alias)) {
						pairResolver.setValue(currentObject);
					} else {
						log.warn("NameValuePair find a invalid child:" + alias);
					}
				} else if (top instanceof com.melvitix.pe.transform.stream.xml.ListMergeElementResolver) {
					com.melvitix.pe.transform.stream.xml.ListMergeElementResolver resolver = (com.melvitix.pe.transform.stream.xml.ListMergeElementResolver) top;
					String alias = tagAlias.getProperty(localName);
					if (alias == null) {
						alias = localName;
					}
					if ("row".equals(alias)) {
						// The row and col text must parse as an int; a NumberFormatException is
						// logged by the outer catch.
						resolver.setRow(Integer
								.parseInt((String) currentObject));
					} else if ("col".equals(alias)) {
						resolver.setCol(Integer
								.parseInt((String) currentObject));
					} else if ("data".equals(alias)) {
						resolver.setData((String) currentObject);
					} else {
						log.warn("NameValuePair find a invalid child:" + alias);
					}
				} else if (top instanceof Element) {
					Element topElement = (Element) top;
					if (currentObject instanceof Element) {
						((Element) currentObject).setParent(topElement);
					}
					// The parent link is set before the child is added.
					topElement.addChild(currentObject);
				} else {
					// Any other parent is treated as a bean, and the child is set as the property
					// named by its alias or its decapitalized local name.
					BeanWrapperImpl bean = new BeanWrapperImpl(top);
					String alias = tagAlias.getProperty(localName);
					if (alias == null) {
						if (!isSimpleProperty(localName)) {
							log.warn("endElement ignore element:" + localName);
							return;
						}
						alias = localName;
					}
					char firstChar = alias.charAt(0);
					if (Character.isUpperCase(firstChar)
							&& (alias.length() < 2 || Character
									.isLowerCase(alias.charAt(1)))) {
						alias = Character.toLowerCase(firstChar)
								+ alias.substring(1);
					}
					bean.setPropertyValue(alias, currentObject);
				}
			} else {
				// no more top object exists, only set the parent link to null
				if (currentObject instanceof Element) {
					((Element) currentObject).setParent(null);
				}
			}
		} catch (Exception e) {
			log.error("endElement", e);
		}
	}

	/**
	 * SAX may deliver one text node in several calls, so each piece is appended to the content
	 * already there.
	 */
	public void characters(final char ch[], final int start, final int length) {
		try {
			Object top = innerStack.peek();
			if (top instanceof ContentAware && ch!=null & length >0) {
				String content = ((ContentAware)top).getContent();
				if (content==null) {
					((ContentAware)top).setContent(new String(ch,start,length));
				}else{
					((ContentAware)top).setContent(content+new String(ch,start,length));
				}
			}
		} catch (Exception e) {
			log.error("character", e);
		}
	}	

	/**
	 * (1) replace xml special characters with entities. (2) write \r and \n
	 * as &#13; and &#10; while outputting canonical xml.
	 * 
	 * @param s
	 * @return new String
	 */
	protected String normalize(String s) {
		// "a<b" becomes "a&lt;b"; with canonical set, '\n' becomes "&#10;", otherwise CR and LF
		// fall through to the default case and are kept.
		StringBuffer str = new StringBuffer();
		int len = (s != null) ? s.length() : 0;
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<': {
				str.append("&lt;");
				break;
			}
			case '>': {
				str.append("&gt;");
				break;
			}
			case '&': {
				str.append("&amp;");
				break;
			}
			case '"': {
				str.append("&quot;");
				break;
			}

			case '\r':
			case '\n': {
				if (canonical) {
					str.append("&#");
					str.append(Integer.toString(ch));
					str.append(';');
					break;
				}
				// else, default append char
			}
			default: {
				str.append(ch);
			}
			}
		}
		return str.toString();
	}

	/**
	 * An id with ':' after its first character is passed to the loader as a location, and any
	 * other id gets "classpath:" put in front. If that fails, the error is logged and a
	 * ClassPathResource relative to this class is tried, which throws IOException if it is also
	 * missing.
	 */
	private InputStream getStream(String resourceId) throws java.io.IOException {
		InputStream inputStream = null;
		try {
			if (resourceId.indexOf(':') > 0) {
				inputStream = resourceLoader.getResource(resourceId)
						.getInputStream();
			} else {
				inputStream = resourceLoader.getResource(
						"classpath:" + resourceId).getInputStream();
			}
		} catch (Exception e) {
			log.error(e);
		}
		if (inputStream == null) {
			inputStream = new ClassPathResource(resourceId, (Class) getClass())
					.getInputStream();
		}
		return inputStream;
	}

	/**
	 * Same lookup as getStream, but errors are dropped and the method returns null when no
	 * resource is found.
	 */
	private InputStream getStreamQuiet(String resourceId) {
		InputStream inputStream = null;
		try {
			if (resourceId.indexOf(':') > 0) {
				inputStream = resourceLoader.getResource(resourceId)
						.getInputStream();
			} else {
				inputStream = resourceLoader.getResource(
						"classpath:" + resourceId).getInputStream();
			}
		} catch (Exception e) {
			// skip it
		}
		if (inputStream == null) {
			inputStream = getClass().getResourceAsStream(resourceId);
		}
		return inputStream;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException {
		InputSource source = null;
		InputStream in = null;
		try {
			if (systemId == null || systemId.equals("")) {
				return null;
			}
			// Only the last path segment is kept, so "dtds/order.dtd" with entityPath "/" resolves
			// to "/order.dtd".
			int offset = systemId.lastIndexOf('/') == -1 ? 0 : systemId
					.lastIndexOf('/') + 1;
			String resourceId = entityPath + systemId.substring(offset);

			if (this.resourceLoader == null) {
				in = new ClassPathResource(resourceId, (Class) getClass())
						.getInputStream();
			} else {
				in = getStream(resourceId);
			}

			source = new InputSource(in);
			source.setPublicId(publicId);
			source.setSystemId(systemId);
		} catch (Exception e) {
			// retry with the whole systemId as a path from the root
			try {
				if (systemId == null || systemId.equals("")) {
					return null;
				}
				// The second try uses the whole system id from the root; if it also fails, the
				// first exception is reported.
				String resourceId = "/" + systemId;
				if (this.resourceLoader == null) {
					in = new ClassPathResource(resourceId, (Class) getClass())
							.getInputStream();
				} else {
					in = getStream(resourceId);
				}

				source = new InputSource(in);
				source.setPublicId(publicId);
				source.setSystemId(systemId);
			} catch (Exception ee) {
				throw new PeRuntimeException(
						"pe.transform.tail_to_resolveEntity", e);
			}
		}
		return source;
	}

	public void setTagAlias(Properties tagAlias) {
		this.tagAlias = tagAlias;
	}

	public void setEntityPath(String path) {
		entityPath = path;
	}

	/**
	 * Sets the prefix handed to each ListMergeElementResolver.
	 */
	public void setPathPrefix(String prefix) {
		parserPrefix = prefix;
	}
}
