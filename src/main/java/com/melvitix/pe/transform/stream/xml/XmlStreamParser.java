/*
 * Parses XML from a resource path, stream, InputSource or file with SAX into an object tree built
 * by XmlParserHandler, driven by properties files that map tags to classes, types and aliases. The
 * mapping files are loaded once, lazily on the first parse unless afterPropertiesSet already ran,
 * and a fresh handler is configured for every parse. When trsIdName is set, the context value
 * under that key selects per-transaction mapping and alias files, which are cached per id. Each
 * thread keeps its own SAXParserFactory, and external entities are turned off for stream and
 * InputSource input.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.ResourceLoader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlStreamParser extends TransformerElement implements
		ApplicationContextAware {

	static Log log = LogFactory.getLog(XmlStreamParser.class);

	/**
	 * Passed to each handler; setPathPrefix keeps it ending in '/'.
	 */
	private String pathPrefix = "/";

	private boolean debug = false;

	private boolean dtdValidate = false;

	private boolean xsdValidate = false;

	private String entityPath = "/";

	private ApplicationContext applicationContext = null;

	private ResourceLoader resourceLoader;

	/**
	 * Passed to each handler as its type name; defaults to "ttype".
	 */
	private String typeName = "ttype";

	/**
	 * Context key that holds a transaction id; while null, only the shared mappings are used.
	 */
	private String trsIdName = null;

	/**
	 * Directory searched for tag_<id>.properties and alias_<id>.properties.
	 */
	private String trsMappingPath;

	private String defaultClassName;

	public void setDefaultClassName(String defaultClassName) {
		this.defaultClassName = defaultClassName;
	}

	public void setTrsMappingPath(String trsMappingPath) {
		this.trsMappingPath = trsMappingPath;
	}

	public void setTrsIdName(String trsIdName) {
		this.trsIdName = trsIdName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	/**
	 * Handed to each handler together with the application context.
	 */
	private boolean usingApplicationContext = false;

	private boolean usingRLCL = false;

	public void setUsingRLCL(boolean usingRLCL) {
		this.usingRLCL = usingRLCL;
	}

	/**
	 * xsd的地址
	 */
	private String schemaSource = null;

	/**
	 * 以下三个字段是xsd使用的用于设置sax的属性;
	 */
	static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

	static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";

	/**
	 * 对应tag与java类型对应文件;
	 */
	private Properties tagTypeMapping;

	/**
	 * 对应tag与java类对应文件;
	 */
	private Properties tagMapping;

	/**
	 * tag别名;
	 */
	private Properties tagAlias;

	/**
	 * 线程安全的parserFactory;
	 */
	private ThreadLocal parserFactoryThreadLocal = new ThreadLocal();

	/**
	 * Volatile so the unlocked check in parse sees mappings published by afterPropertiesSet. It is
	 * set only after all loading succeeds, so a failed init is retried on the next parse.
	 */
	private volatile boolean initFlag = false;

	/**
	 * Per-transaction mappings keyed by transaction id; an entry may be the shared tagMapping
	 * itself when no specific file exists.
	 */
	private Map trsTagCache = new ConcurrentHashMap();

	private Map trsAliasCache = new ConcurrentHashMap();

	/**
	 * 映射文件的路径;
	 */
	private String tagTypeMappingFile;

	private String tagMappingFile;

	private String tagAliasFile;

	/**
	 * The application context also becomes the resource loader, replacing any loader set earlier.
	 */
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
		this.resourceLoader = applicationContext;
	}

	/**
	 * Returns the cached mapping, or else loads trsMappingPath + "/tag_" + id + ".properties";
	 * with path "/map" and id "1001" that is /map/tag_1001.properties. A missing file falls back
	 * to the shared tagMapping, and that fallback is cached too, so the lookup is not repeated.
	 * Two threads that miss at the same time may both load; the later put wins.
	 */
	Properties loadTrsTag(String trsId) throws IOException {
		Properties trsTagMapping = (Properties) trsTagCache.get(trsId);
		if (trsTagMapping == null) {
			InputStream in = this.getStreamQuiet(trsMappingPath + "/tag_"
					+ trsId + ".properties");
			if (in != null) {
				trsTagMapping = new Properties();
				loadProperties(trsTagMapping, in);
			} else {
				trsTagMapping = tagMapping;
			}
			trsTagCache.put(trsId, trsTagMapping);
		}
		return trsTagMapping;
	}

	/**
	 * Same lookup and caching as loadTrsTag, for alias_<id>.properties, falling back to the shared
	 * tagAlias.
	 */
	Properties loadTrsAlias(String trsId) throws IOException {
		Properties trsTagAlias = (Properties) trsAliasCache.get(trsId);
		if (trsTagAlias == null) {
			InputStream in = this.getStreamQuiet(trsMappingPath + "/alias_"
					+ trsId + ".properties");
			if (in != null) {
				trsTagAlias = new Properties();
				loadProperties(trsTagAlias, in);
			} else {
				trsTagAlias = tagAlias;
			}
			trsAliasCache.put(trsId, trsTagAlias);
		}
		return trsTagAlias;
	}

	public Object parse(Object source, Map context) throws TransformException {
		// Double-checked lazy init: the second check under the lock keeps two threads from loading
		// the mappings twice. An init failure is wrapped as a TransformException.
		if (!initFlag) {
			synchronized (this) {
				try {
					if (!initFlag)
						afterPropertiesSet();
				} catch (Exception e) {
					throw new TransformException(
							"pe.tranform_fail_to_init_xml_parser", e);
				}
			}
		}
		try {
			XmlParserHandler handler = new XmlParserHandler(this,
					this.usingApplicationContext, this.applicationContext,
					resourceLoader, usingRLCL);
			if(defaultClassName!=null){
				handler.setDefaultClassName(defaultClassName);
			}
			handler.setTypeName(typeName);

			handler.setTypeMapping(tagTypeMapping);

			handler.setEntityPath(entityPath);

			handler.setPathPrefix(pathPrefix);

			// The shared mappings are set first; a transaction id found in the context then
			// overrides them for this parse only.
			if (trsIdName == null) {
				handler.setMapping(this.tagMapping);
				handler.setTagAlias(this.tagAlias);
			} else {
				handler.setTrsIdName(trsIdName);
				handler.setMapping(this.tagMapping);
				handler.setTagAlias(this.tagAlias);
				if (context != null) {
					String trsId = (String) context.get(trsIdName);
					if (trsId != null) {
						Properties trsTagMapping = loadTrsTag(trsId);
						handler.setMapping(trsTagMapping);
						Properties trsTagAlias = loadTrsAlias(trsId);
						handler.setTagAlias(trsTagAlias);
					}
				}
			}

			// Each thread creates its factory once, and the validating flag is fixed at that
			// point, so later changes to dtdValidate or xsdValidate do not reach factories already
			// made.
			SAXParserFactory spf = (SAXParserFactory) parserFactoryThreadLocal
					.get();

			if (spf == null) {
				synchronized (XmlStreamParser.class) {
					spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					spf.setValidating(this.dtdValidate || this.xsdValidate);
					parserFactoryThreadLocal.set(spf);
				}
			}

			// A new SAXParser is made for every call, so the schema properties set below do not
			// carry over between parses.
			SAXParser saxParser = spf.newSAXParser();

			// XSD validation selects the W3C schema language, and a configured schemaSource is
			// passed as a File.
			if (xsdValidate) {
				saxParser.setProperty(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
			}
			if (xsdValidate && schemaSource != null) {
				saxParser.setProperty(JAXP_SCHEMA_SOURCE, new File(schemaSource));
			}
			// A String is a resource path; when it cannot be opened, parse returns null rather
			// than failing.
			if (source instanceof String) {
				InputStream is = null;
				if (resourceLoader != null) {
					is = getStream((String) source);
				} else {
					is = this.getClass().getResourceAsStream((String) source);
				}
				if (is == null) {
					return null;
				}
				saxParser.parse(is, handler);
			} else if (source instanceof InputStream) {
				// External entities are turned off only for stream and InputSource input, not for
				// resource paths or files.
				disableExternalEntities(saxParser);
				saxParser.parse((InputStream) source, handler);
			} else if (source instanceof InputSource) {
				disableExternalEntities(saxParser);
				saxParser.parse((InputSource) source, handler);
			} else if (source instanceof File) {
				saxParser.parse((File) source, handler);
			} else {
				return null;
			}

			Object object = handler.getRootObject();
			handler = null;
			return object;
		} catch (Exception e) {
			// Every parse failure, including SAX errors, surfaces as an unchecked
			// PeRuntimeException rather than a TransformException.
			throw new PeRuntimeException("Element create error.", e);
		}
	}

	/**
	 * Turns off external general and parameter entities. Without DTD validation it also tries to
	 * stop the external DTD from loading, and ignores the error if the reader does not support
	 * that parser-specific feature.
	 */
	private void disableExternalEntities(SAXParser saxParser)
			throws SAXException {
		XMLReader reader = saxParser.getXMLReader();
		reader.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature(
				"http://xml.org/sax/features/external-parameter-entities",
				false);
		if (!this.dtdValidate) {
			try {
				reader.setFeature(
						"http://apache.org/xml/features/nonvalidating/load-external-dtd",
						false);
			} catch (SAXException e) {
			}
		}
	}

	/**
	 * Adds a trailing '/' when it is missing, so "entity" becomes "entity/"; null is kept as null.
	 */
	public void setPathPrefix(String pathPrefix) {
		if (pathPrefix != null && !pathPrefix.endsWith("/"))
			pathPrefix += "/";
		this.pathPrefix = pathPrefix;
	}

	/**
	 * Only records the path; the file is read by afterPropertiesSet.
	 */
	public void setTagTypeClassMapping(String tagTypeMappingFile) {
		this.tagTypeMappingFile = tagTypeMappingFile;
	}

	public void setTagClassMapping(String tagClassMappingFile) {
		this.tagMappingFile = tagClassMappingFile;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getDebug() {
		return debug;
	}

	public void setTagAliasMapping(String tagAliasMappingFile) {
		this.tagAliasFile = tagAliasMappingFile;
	}

	public void setUsingApplicationContext(boolean usingApplicationContext) {
		this.usingApplicationContext = usingApplicationContext;
	}

	public Object format(Object data, Map context) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	/**
	 * Loads the three mapping files. With a resource loader, a missing tag-type file gives empty
	 * properties and errors on the tag or alias files propagate. Without one, each file is read
	 * relative to this class: a missing file leaves empty properties and a read error is logged.
	 */
	public void afterPropertiesSet() throws Exception {
		InputStream is;
		if (this.resourceLoader != null) {
			if (tagTypeMappingFile != null) {
				is = this.getStream(tagTypeMappingFile);
				tagTypeMapping = new Properties();
				loadProperties(tagTypeMapping, is);
			} else {
				this.tagTypeMapping = new Properties();
			}

			is = this.getStream(tagMappingFile);
			tagMapping = new Properties();
			loadProperties(tagMapping, is);

			is = this.getStream(tagAliasFile);
			tagAlias = new Properties();
			loadProperties(tagAlias, is);
		} else {
			try {
				tagAlias = new Properties();
				is = this.getClass().getResourceAsStream(tagAliasFile);
				if (is != null) {
					loadProperties(tagAlias, is);
				}
			} catch (Exception e) {
				log.error("load tagAlias error:" + tagAliasFile, e);
			}
			try {
				tagTypeMapping = new Properties();
				if (tagTypeMappingFile != null) {
					is = this.getClass().getResourceAsStream(tagTypeMappingFile);
					if (is != null) {
						loadProperties(tagTypeMapping, is);
					}
				}
			} catch (Exception e) {
				log.error("load tagtypemapping error:" + tagTypeMappingFile, e);
			}
			try {
				tagMapping = new Properties();
				is = this.getClass().getResourceAsStream(tagMappingFile);
				if (is != null) {
					loadProperties(tagMapping, is);
				}
			} catch (Exception e) {
				log.error("load tagmapping error:" + tagMappingFile, e);
			}
		}
		initFlag = true;
	}

	/**
	 * An id whose ':' comes after the first character, such as classpath:a.properties, goes to the
	 * loader as it is; any other id gets "classpath:" prepended. If that throws, the error is
	 * logged; if no stream results, the class-relative resource is tried.
	 */
	private InputStream getStream(String resourceId) {
		InputStream is = null;
		try {
			if (resourceId.indexOf(':') > 0) {
				is = resourceLoader.getResource(resourceId).getInputStream();
			} else {
				is = resourceLoader.getResource("classpath:" + resourceId)
						.getInputStream();
			}
		} catch (Exception e) {
			log.error("getStream", e);
		}
		if (is == null) {
			is = this.getClass().getResourceAsStream(resourceId);
		}
		return is;
	}

	/**
	 * Same resolution as getStream, but exceptions are dropped without logging, for the optional
	 * per-transaction files.
	 */
	private InputStream getStreamQuiet(String resourceId) {
		InputStream is = null;
		try {
			if (resourceId.indexOf(':') > 0) {
				is = resourceLoader.getResource(resourceId).getInputStream();
			} else {
				is = resourceLoader.getResource("classpath:" + resourceId)
						.getInputStream();
			}
		} catch (Exception e) {
		}
		if (is == null) {
			is = this.getClass().getResourceAsStream(resourceId);
		}
		return is;
	}

	/**
	 * Closes the stream even when loading fails.
	 */
	private void loadProperties(Properties props, InputStream is)
			throws IOException {
		try {
			props.load(is);
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	public boolean isDtdValidate() {
		return dtdValidate;
	}

	public void setDtdValidate(boolean dtdValidate) {
		this.dtdValidate = dtdValidate;
	}

	public void setSchemaSource(String schemaSource) {
		this.schemaSource = schemaSource;
	}

	public void setXsdValidate(boolean xsdValidate) {
		this.xsdValidate = xsdValidate;
	}

	public void setEntityPath(String entityPath) {
		this.entityPath = entityPath;
	}

}
