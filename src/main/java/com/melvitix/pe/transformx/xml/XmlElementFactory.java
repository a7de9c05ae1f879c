/*
 * Resolves configuration Elements by id. It looks in the cache first, then in elements registered
 * with addElement, then loads pathPrefix + id + ".xml". DTD-validated files are handed to the
 * util.config.xml factory; every other mode is parsed here with TransformerDefinitionParser and
 * the configured handlers, resolver and tag mapping. The context, cache and path-prefix setters
 * forward to that delegate so both resolve the same files. Found elements are cached when caching
 * is on, and an id that resolves to nothing raises PeRuntimeException.
 */
package com.melvitix.pe.transformx.xml;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.util.config.Element;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;
import com.melvitix.pe.utils.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.util.xml.XmlValidationModeDetector;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;

public class XmlElementFactory implements ElementFactory {
	/**
	 * The <Code>Log</code> instance for this application.
	 */
	private static final Log logger = LogFactory
			.getLog(XmlElementFactory.class);
	private ApplicationContext applicationContext;
	/**
	 * Holds loaded elements only when cacheEnable is true. Entries are never evicted.
	 */
	private ConcurrentHashMap<String, Element> cache = new ConcurrentHashMap<String, Element>();
	/**
	 * Elements registered through addElement are looked up on every call and are not copied into
	 * the cache.
	 */
	private ConcurrentHashMap<String, Element> elements = new ConcurrentHashMap<String, Element>();
	private boolean cacheEnable=true;
	private String pathPrefix = "/";
	private Map<String, String> tagMapping;
	private NamespaceHandler namespaceHandler;
	private ErrorHandler errorHandler;
	private EntityResolver entityResolver;
	private TagMappingResolver tagMappingResolver;
	
	/**
	 * Defaults to auto, which reads each file's header to choose between DTD and XSD parsing.
	 */
	private int xmlValidationMode=XmlBeanDefinitionReader.VALIDATION_AUTO;
	private com.melvitix.pe.util.config.xml.XmlElementFactory elementFactory = new com.melvitix.pe.util.config.xml.XmlElementFactory();
	private XmlValidationModeDetector xmlValidationModeDetector=new XmlValidationModeDetector();

	public void addElement(String id, Element element) {
		
		elements.put(id, element);
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public boolean getDebug() {
		return false;
	}
	/**
	 * With the default prefix "/" and id "order" this gives "/order.xml".
	 */
	private String getFileName(String id){
		return new StringBuffer().append(this.pathPrefix).append(id).append(".xml").toString();  
	}
	public Element getElement(String id) {
		Element element=null;
		if (cacheEnable) {
			element = cache.get(id);	
			if(element!=null){
				return element;
			}
		}
		element=elements.get(id);
		if(element==null){
			// In auto mode the file must exist: detectValidationMode throws PeRuntimeException
			// before any parse if it cannot be opened.
			int mode=xmlValidationMode;			
			
			if (mode==XmlBeanDefinitionReader.VALIDATION_AUTO){
				mode=detectValidationMode(getFileName(id));
			}			
			
			if (mode==XmlBeanDefinitionReader.VALIDATION_DTD){
				if (logger.isDebugEnabled())
				{
					logger.debug("parse "+pathPrefix + id+".xml"+ " in dtd validation mode");
				}
				if (cacheEnable) {
					// The cache is checked again because another thread may have stored this id
					// since the first lookup.
					element = cache.get(id);	
				}
				if(element==null){
					element = elementFactory.getElement(id);
				}
				if (element != null) {
					if(cacheEnable)
						cache.put(id, element);
				} 
			}else{		
				if (cacheEnable) {
					element = cache.get(id);	
				}		
				if(element==null){
					element = getObject(getFileName(id));
				}
				if (element != null) {
					if(cacheEnable)
						cache.put(id, element);
				} 	
			}	
		}
		
		if(element==null){
			throw new PeRuntimeException("can't find :" + this.pathPrefix + id+".xml");
		} 		
		return element;
	
	}

	protected Element getObject(String source) {
		// A new parser is built on every load. Optional collaborators are applied only when set,
		// while the tag mapping is passed even when null.
		TransformerDefinitionParser parser = new TransformerDefinitionParser(
				applicationContext, this);

		if (namespaceHandler != null) {
			parser
					.setNamespaceHandler(namespaceHandler);
		}
		if (entityResolver != null) {
			parser.getReader().setEntityResolver(entityResolver);
		}
		if (errorHandler != null) {
			parser.getReader().setErrorHandler(errorHandler);
		}
		if(tagMappingResolver!=null){
			parser
			.setTagMappingResolver(tagMappingResolver);
		}
		parser.setTagMapping(tagMapping);

		InputStream is = getStream(source);
		
		try {
			Element ele = parser.parse(is);
			// Parsed elements that implement ElementFactoryAware receive this factory.
			if (ele instanceof ElementFactoryAware) {
				((ElementFactoryAware) ele).setElementFactory(this);
			}
			return ele;
		} catch (IOException e) {
			throw new PeRuntimeException(e.getMessage(), e);
		} catch (Exception e) {
			 throw new PeRuntimeException(e.getMessage(), e);
		} finally {
			IOUtil.closeInputStream(is);
		}
	}
	
	protected int detectValidationMode(String source){
		InputStream is = getStream(source);
		
		if (is == null) {
			throw new PeRuntimeException(source + " not found");
		}
		// If reading the header fails, the file is treated as XSD.
		int mode=XmlBeanDefinitionReader.VALIDATION_XSD;
		try {
			mode=xmlValidationModeDetector.detectValidationMode(is);
		} catch (IOException e) {
			// 检测失败时按XSD模式处理
		} finally {
			IOUtil.closeInputStream(is);
		}
		return mode;
	}

	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
		elementFactory.setApplicationContext(applicationContext);
	}

	public void setCacheEnable(boolean cacheEnable) {
		this.cacheEnable = cacheEnable;
		elementFactory.setCacheEnable(cacheEnable);
	}

	public void setPathPrefix(String pathPrefix) {
		this.pathPrefix = pathPrefix;
		elementFactory.setPathPrefix(pathPrefix);
	}

	private InputStream getStream(String resourceId) {
		InputStream inputStream = null;
		if (applicationContext != null) {
			try {
				// An id containing ':' (e.g. "file:/cfg/order.xml") is used as a Spring resource
				// location. Otherwise "classpath:" is prepended, so "/order.xml" becomes
				// "classpath:/order.xml".
				if (resourceId.indexOf(':') >= 0) {
					inputStream = applicationContext.getResource(resourceId)
							.getInputStream();
				} else {
					inputStream = applicationContext.getResource(
							"classpath:" + resourceId).getInputStream();
				}
			} catch (Exception e) {
				// A missing resource or other error is only logged. Loading then falls back to
				// Class.getResourceAsStream, which treats a leading "/" as the classpath root and
				// otherwise looks relative to this class's package.
				logger.error(e);
			}
		}

		if (inputStream == null) {
			inputStream = this.getClass().getResourceAsStream(resourceId);
		}
		return inputStream;
	}

	/**
	 * Loads a properties file and copies every key to value into a fresh map. If loading fails
	 * with an IOException, the error is logged and the previous mapping is kept.
	 */
	public void setTagMapping(String tagMappingFile) {
		InputStream is = null;
		try {
			Properties props = new Properties();
			is = getStream(tagMappingFile);
			props.load(is);
			tagMapping = new HashMap<String, String>();
			for (Enumeration<?> names = props.propertyNames(); names
					.hasMoreElements();) {
				String key = (String) names.nextElement();
				String value = props.getProperty(key);
				tagMapping.put(key, value);
			}
		} catch (IOException e) {
			logger.error("load tagmapping error.", e);
		} finally {
			IOUtil.closeInputStream(is);
		}
	}
	public void setNamespaceHandler(NamespaceHandler namespaceHandler) {
		this.namespaceHandler = namespaceHandler;
	}
	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}
	public void setEntityResolver(EntityResolver entityResolver) {
		this.entityResolver = entityResolver;
	}
	/**
	 * Takes XmlBeanDefinitionReader's validation constants.
	 */
	public void setXmlValidationMode(int xmlValidationMode){
		this.xmlValidationMode=xmlValidationMode;
	}
	public void setTagMappingResolver(TagMappingResolver tagMappingResolver) {
		this.tagMappingResolver = tagMappingResolver;
	}
	
}
