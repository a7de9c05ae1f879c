/*
 * A SAX handler that turns an XML document into an object tree using a stack. startElement chooses
 * an object for each element, either a Spring bean or a class picked through the type, tag and
 * default mappings, then fills it from the attributes and pushes it. endElement pops the object,
 * resolves ElementResolver instances to their values and attaches the result to the new top: it
 * becomes a map entry, a collection item, a name/value part, a list-merge cell, an Element child
 * or a bean property. The last popped object is the root returned by getRootObject. Text goes to
 * ContentAware objects, and entities are loaded from the classpath or the application context.
 */
package com.melvitix.pe.transform.stream.xsd;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.stream.NameValuePair;
import com.melvitix.pe.transform.stream.xml.ElementResolver;
import com.melvitix.pe.transform.stream.xml.ListMergeElementResolver;
import com.melvitix.pe.transform.stream.xml.Merge2ParentMap;
import com.melvitix.pe.transform.stream.xml.Merge2ParentMapWithPrefix;
import com.melvitix.pe.transform.stream.xml.NameValuePairResolver;
import com.melvitix.pe.transform.stream.xml.PeArrayList;
import com.melvitix.pe.transform.stream.xml.StringElementResolver;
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
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParserHandler extends DefaultHandler {
	static Log log = LogFactory.getLog(XmlParserHandler.class);
	protected boolean canonical;
	private Object currentObject;
	private Stack innerStack;
	private Properties namespaceMapping;
	private Properties tagTypeMapping;
	private Properties tagMapping;
	private Properties tagAlias;
	/**
	 * Attribute whose value selects a class through tagTypeMapping; it is never set as a bean
	 * property.
	 */
	private String typeName="ttype";
	/**
	 * When an element with this name ends, its resolved text becomes the key for loading tag
	 * mappings and aliases for that transaction.
	 */
	private String trsIdName;
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public void setTrsIdName(String trsIdName) {
		this.trsIdName = trsIdName;
	}

	/**
	 * Directory prefix used when resolving the file name of an external entity.
	 */
	private String entityPath="/";
	private String parserPrefix="/";
	
	private ApplicationContext applicationContext=null;

	private static final String defaultClassName="com.melvitix.pe.transform.stream.xml.StringElementResolver";

	/**
	 * Counts every ListMergeElementResolver this handler has created; each one receives the
	 * current value, and endElement uses the value for duplicate keys.
	 */
	private int listMergeElementCount = 0;
	private boolean usingApplicationContext;
	
	private XmlStreamParser parser;
	
	protected XmlParserHandler(XmlStreamParser parser,boolean usingApplicationContext,ApplicationContext applicationContext)
			throws UnsupportedEncodingException {
		this.parser=parser;
		canonical = false;
		this.usingApplicationContext=usingApplicationContext;
		this.applicationContext=applicationContext;
	}

	public Properties getMapping() {
		return tagMapping;
	}

	public void setNamespaceMapping(Properties properties) {
		namespaceMapping = properties;
	}

	public void setTypeMapping(Properties properties) {
		tagTypeMapping = properties;
	}

	public void setMapping(Properties properties) {
		tagMapping = properties;
	}

	/**
	 * Clears the stack, so it should be called only after parsing ends.
	 */
	public Object getRootObject() {
		innerStack = null;
		return currentObject;
	}

	// ErrorHandler methods
	// -------------------------------------------------
	public void warning(SAXParseException ex) throws SAXException {
		log.warn("sax parsing warning!",ex);
	}

	/**
	 * Errors and fatal errors are rethrown and stop the parse; warnings are only logged.
	 */
	public void error(SAXParseException ex) throws SAXException {
		log.error("sax parsing error!",ex);
		throw ex;
	}

	public void fatalError(SAXParseException ex) throws SAXException {
		log.fatal("sax parsing fatal!",ex);
		throw ex;
	}

	// ContentHandler methods
	// --------------------------------------------------

	public void startDocument() {
		innerStack = new Stack();
	}

	public void endDocument() {
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attrs) throws SAXException {
		// namespaceMapping must be set before parsing. The alias mapped to the element's namespace
		// URI is prepended to the local name used by every lookup below.
		String nsAlias=namespaceMapping.getProperty(namespaceURI);
		if(nsAlias!=null)localName=nsAlias+localName;
		
		try {
			Object obj;
			try {
				if(usingApplicationContext && applicationContext!=null){
					// In bean mode each element needs a bean named "xmltag." plus the aliased
					// local name; the class mappings are not used.
					obj=applicationContext.getBean("xmltag."+localName);
				}else{
					Class aClass=null;
					String className=null;
						// Class lookup order: the type attribute through tagTypeMapping, then the
						// local name through tagMapping, then StringElementResolver.
						if (attrs != null ) {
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
						// The form "class(param)" calls the class's single-String constructor; for
						// example, "a.B(x)" gives new a.B("x"), and a ')' before the '(' is
						// rejected.
						int start=className.indexOf('(');
						if(start>0){
							int end=className.indexOf(')');
							if(end<=start)throw new IllegalArgumentException("tagMapping class format: class or class(xxx)");
							String param=className.substring(start+1,end);
							className=className.substring(0,start);
							aClass=Class.forName(className);
							Constructor ctor=aClass.getConstructor(String.class);
							obj=ctor.newInstance(param);
							if(obj instanceof ListMergeElementResolver){
								ListMergeElementResolver resolver=(ListMergeElementResolver)obj;
								resolver.setLocalName(localName);
								resolver.setPath(parserPrefix);
								// The context comes from the bottom of the stack, the root object,
								// and only when that object is a Map.
								if(innerStack.get(0) instanceof Map){
									resolver.setContext((Map)innerStack.get(0));
								}
								resolver.setCount(listMergeElementCount++);
							}
						}else{
							aClass=Class.forName(className);
							obj=aClass.newInstance();
						}
				}
			} catch (Exception ee) {
				log.error("startElement: " + localName+" fail to new instance",ee);
				// Any failure to create the object falls back to StringElementResolver; if that
				// also fails, the element is skipped and not pushed.
				try {
					Class aClass = Class.forName(defaultClassName);
					obj=aClass.newInstance();
				} catch (Exception e) {
					log.error("startElement:" + localName,e);
					return;
				}
			}
			// set attributes if needed
			if (attrs.getLength() > 0) {
				// Map --> put into mapping
				if (obj instanceof Map) {
					// Map objects take every attribute as a key/value entry, the type attribute
					// included.
					Map map = (Map) obj;
					for (int i = 0; i < attrs.getLength(); i++) {
						attrs.getLocalName(i);
						attrs.getValue(i);
						map.put(attrs.getLocalName(i), attrs.getValue(i));
					}
				}
				// otherwise, set as name property
				else {
					if(obj instanceof Element){
						((Element)obj).setName(localName);
					}
					// Other objects except StringElementResolver get each attribute set as a bean
					// property; one property that fails is logged without stopping the others.
					if(!(obj instanceof StringElementResolver)){
						BeanWrapperImpl bean=new BeanWrapperImpl(obj);
						for (int i = 0; i < attrs.getLength(); i++) {
							String lname=attrs.getLocalName(i);
							if(!lname.equals(typeName)){//过滤掉类型标识属性
								try {
									bean.setPropertyValue(lname, attrs.getValue(i));
								} catch (Exception pe) {
									log.error("startElement: " + localName + " fail to set attribute " + lname, pe);
								}
							}
						}
					}
				}
			}

			innerStack.push(obj);
		} catch (Exception e) {
			log.error("startElement: " + localName, e);
		}
	}

	/**
	 * Failures are ignored and leave the current mappings as they were; on success the new
	 * mappings apply to later elements.
	 */
	private void loadTrsLevelMapping(String trsId) {
		try {
			tagMapping = parser.loadTrsTag(trsId);
			tagAlias = parser.loadTrsAlias(trsId);			
		} catch (Exception e) {
		}					
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String nsAlias=namespaceMapping.getProperty(uri);
		if(nsAlias!=null)localName=nsAlias+localName;
		
		try {
			// Stays in currentObject, so after the root ends it holds the root for getRootObject.
			currentObject = innerStack.pop();
			boolean listMerged = currentObject instanceof ListMergeElementResolver;
			if(currentObject instanceof ElementResolver){
				currentObject=((ElementResolver)currentObject).resolve();
				// The resolved value must be a String here, since it becomes the transaction ID.
				if(trsIdName != null && localName.equals(trsIdName)) {
					loadTrsLevelMapping((String) currentObject);
				}
			}
			if (innerStack.size() > 0) {
				Object top = innerStack.peek();
				if (top instanceof Map) {
					// A NameValuePair adds its own name and value to the parent map instead of
					// being stored under the tag name.
					if(currentObject instanceof NameValuePair){
						NameValuePair pair=(NameValuePair)currentObject;
						((Map) top).put(pair.getName(), pair.getValue());
						return;
					}else if(currentObject instanceof Merge2ParentMap){
						// Prefix merge: child entries k are copied into the parent as alias_k; for
						// example, key amt under tag fee becomes fee_amt.
						if(currentObject instanceof Merge2ParentMapWithPrefix){
							String alias=tagAlias.getProperty(localName);
							if(alias==null)alias=localName;
							//merge...
							for(Iterator it=((Map)currentObject).entrySet().iterator();it.hasNext();){
								java.util.Map.Entry entry=(java.util.Map.Entry)it.next();
								((Map) top).put(alias+"_"+entry.getKey(), entry.getValue());
							}
						}else{
							((Map) top).putAll((Map) currentObject);
						}
						return;
					}
					String alias=tagAlias.getProperty(localName);
					if(alias==null){
						alias=localName;
					}
						
					Map topMap = (Map)top;
					Object object = topMap.get(alias);
					// Repeated tags collect into a list: the first <acct> is stored directly, the
					// second wraps both in a PeArrayList, and later ones are appended. A
					// list-merge element stored while the count is above 1 goes under
					// alias$(count-1) instead.
					if(object == null)
					{
						((Map) top).put(alias, currentObject);
					}
					// 处理同一xml节点对应多个重名列表
					else if(listMerged && listMergeElementCount > 1){
						((Map) top).put(alias + "$" + (listMergeElementCount - 1), currentObject);
					}
					// 已是列表，追加元素
					else if(object instanceof PeArrayList){ 
						List list = (List)object;
						list.add(currentObject);
					}
					// 已有元素，合并成列表
					else{
						List list =  new PeArrayList();
						list.add(object);
						list.add(currentObject);
						topMap.put(alias, list);
					}
				} else if (top instanceof Collection) {
					((Collection) top).add(currentObject);
				} else if (top instanceof NameValuePairResolver) {
					NameValuePairResolver pairResolver=(NameValuePairResolver)top;
					String alias=tagAlias.getProperty(localName);
					if(alias==null)alias=localName;
					// Only "name" and "value" children, after aliasing, are accepted here;
					// anything else is logged and dropped.
					if("name".equals(alias)){
						pairResolver.setName(currentObject);
					}else if("value".equals(alias)){
						pairResolver.setValue(currentObject);
					}else{
						log.warn("NameValuePair find a invalid child:"+alias);
					}
				} else if (top instanceof ListMergeElementResolver) {
					ListMergeElementResolver resolver=(ListMergeElementResolver)top;
					String alias=tagAlias.getProperty(localName);
					if(alias==null)alias=localName;
					if("row".equals(alias)){
						// Row and col text must parse as an int; otherwise the exception is logged
						// and the value is lost.
						resolver.setRow(Integer.parseInt((String)currentObject));
					}else if("col".equals(alias)){
						resolver.setCol(Integer.parseInt((String)currentObject));
					}else if("data".equals(alias)){
						resolver.setData((String)currentObject);
					}else{
						log.warn("NameValuePair find a invalid child:"+alias);
					}
				} else if (top instanceof Element) {
					// Element parents adopt the child and become its parent when the child is also
					// an Element.
					Element topElement = (Element) top;
					if(currentObject instanceof Element){
						((Element)currentObject).setParent(topElement);
					}
					topElement.addChild(currentObject);
				} else {
					BeanWrapperImpl bean=new BeanWrapperImpl(top);
					String alias=tagAlias.getProperty(localName);
					if(alias==null)alias=localName;
					// JavaBeans-style lowering of the first letter: "Amount" becomes "amount",
					// while "URL" stays as it is because its second letter is uppercase.
					char firstChar=alias.charAt(0);
					if(Character.isUpperCase(firstChar)&&(alias.length()<2||Character.isLowerCase(alias.charAt(1))))
						alias=Character.toLowerCase(firstChar)+alias.substring(1);
					bean.setPropertyValue(alias,currentObject);
				}
			} else {
				// The root Element gets a null parent.
				if(currentObject instanceof Element){
					((Element)currentObject).setParent(null);
				}
			}

		} catch (Exception e) {
			log.error("endElement",e);
		}
	}

	public void characters(char[] ch, int start, int length) {
		try{
			// SAX may deliver one text node in several calls, so each chunk is appended to any
			// content already stored.
			Object top=innerStack.peek();
			if(top instanceof ContentAware&&ch!=null&&length>0){
				String content=((ContentAware)top).getContent();
				if(content==null){
					((ContentAware)top).setContent(new String(ch, start, length));
				}else{
					((ContentAware)top).setContent(content+new String(ch, start, length));
				}
			}			
		}catch(Exception e){
			log.error("character",e);
		}
	}


	// Utility methods ----------------------------------------------------------
	// Normalize the given string.
	protected String normalize(String s) {
		StringBuffer str = new StringBuffer();

		int len = (s != null) ? s.length() : 0;
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			// Escapes <, >, & and " as entities; CR and LF become &#13; and &#10; only when
			// canonical is true.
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
			// When canonical is false, control falls through to the default case and the character
			// is copied unchanged.
			case '\r':
			case '\n': {
				if (canonical) {
					str.append("&#");
					str.append(Integer.toString(ch));
					str.append(';');
					break;
				}
			}
			// else, default append char
			default: {
				str.append(ch);
			}
			}
		}

		return (str.toString());

	}

	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException {
		try {
			// Only the file name after the last '/' is used under entityPath; for example,
			// "schemas/a.dtd" becomes "/a.dtd" with the default path. A null or empty systemId
			// returns null, so the parser uses its default resolution.
			if ((systemId != null) && (!systemId.equals(""))) {
				// only the file name part of the systemId is looked up under entityPath
			int offset = systemId.lastIndexOf('/') == -1 ? 0 : systemId
					.lastIndexOf('/') + 1;
			String resourceId = entityPath
						+ systemId.substring(offset);
				InputStream in = null;
				if (applicationContext == null) {
					in = new ClassPathResource(resourceId, this.getClass())
							.getInputStream();
				} else {
					in = getStream(resourceId);
				}
				InputSource source = new InputSource(in);
				source.setPublicId(publicId);
				source.setSystemId(systemId);
				return source;
			} else {

				return null;
			}
		} catch (Exception e) {
			// The retry uses the whole systemId under "/" instead of the entityPath lookup.
			try {
				if ((systemId != null) && (!systemId.equals(""))) {
					String resourceId = "/" + systemId;
					InputStream in = null;
					if (applicationContext == null) {
						in = new ClassPathResource(resourceId, this.getClass())
								.getInputStream();
					} else {
						in = getStream(resourceId);
					}
					InputSource source = new InputSource(in);
					source.setPublicId(publicId);
					source.setSystemId(systemId);
					return source;
				} else {
					return null;
				}
			} catch (Exception ee) {
				// When both attempts fail, the exception from the first lookup is the one
				// reported.
				throw new PeRuntimeException("pe.transform.tail_to_resolveEntity",e);
			}
		}
	}

	public void setTagAlias(Properties tagAlias) {
		this.tagAlias = tagAlias;
	}

	public void setEntityPath(String string) {
		this.entityPath = string;
	}

	public void setPathPrefix(String t) {
		this.parserPrefix = t;
	}
	private InputStream getStream(String resourceId) throws IOException{
		InputStream inputStream=null;
		try{
			// Ids with a ':' after the first character are passed to the application context as
			// resource locations; other ids get a "classpath:" prefix.
			if(resourceId.indexOf(':')>0){
				inputStream=applicationContext.getResource(resourceId).getInputStream();
			}else{
				inputStream=applicationContext.getResource("classpath:"+resourceId).getInputStream();
			}
		}catch(Exception e){
			log.error(e);
		}

		// When the context lookup fails or yields no stream, the resource is loaded through this
		// class; if that also fails, the IOException propagates.
		if(inputStream==null){
			inputStream=new ClassPathResource(resourceId, this.getClass()).getInputStream();
		}
		return inputStream;
	}

}
