/*
 * Parses XML from a resource path, stream, InputSource or File with SAX and returns the root
 * object built by an XmlParserHandler. On the first parse, afterPropertiesSet loads four
 * Properties files: tag type, tag class, alias and namespace mappings. Every parse then hands
 * these to a fresh handler. When a transaction id name is configured and the context holds that
 * id, per-transaction tag and alias mappings are loaded once and cached, falling back to the
 * defaults. Each thread keeps its own SAX parser factory, which has external entities and XInclude
 * turned off.
 */
package com.melvitix.pe.transform.stream.xsd;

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
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.ResourceLoader;
import org.xml.sax.InputSource;

public class XmlStreamParser extends TransformerElement implements ApplicationContextAware {
	static Log log = LogFactory.getLog(XmlStreamParser.class);
	/**
	 * Shared by all instances and used only by getStreamQuiet, so per-transaction files are found
	 * without an application context.
	 */
	static ResourceLoader resourceLoader = new DefaultResourceLoader();
	private String pathPrefix = "/";
	private boolean debug;
	/**
	 * Volatile so the double-checked initialisation in parse sees fully loaded mappings from other
	 * threads.
	 */
	private volatile boolean initFlag = false;
	private boolean dtdValidate = false;
	private boolean xsdValidate = false;
	private String entityPath = "/";
	private ApplicationContext applicationContext = null;
	private boolean usingApplicationContext = false;
	private String schemaSource = null;
	static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	private Properties namespaceMapping;
	private Properties tagTypeMapping;
	private Properties tagMapping;
	private Properties tagAlias;
	private String typeName = "ttype";
	private String trsIdName;
	private String trsMappingPath;

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public void setTrsMappingPath(String trsMappingPath) {
		this.trsMappingPath = trsMappingPath;
	}

	public void setTrsIdName(String trsIdName) {
		this.trsIdName = trsIdName;
	}

	/**
	 * Keyed by transaction id; a missing file stores the default mapping, so that file is not
	 * probed again.
	 */
	private Map trsTagCache = new ConcurrentHashMap();
	private Map trsAliasCache = new ConcurrentHashMap();
	/**
	 * A factory is created lazily per thread and per instance, so threads never share one.
	 */
	private ThreadLocal parserFactoryThreadLocal = new ThreadLocal();
	private String tagTypeMappingFile;
	private String tagMappingFile;
	private String tagAliasFile;
	private String namespaceMappingFile;

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	/**
	 * With trsMappingPath "/maps" and id "T01", this reads "/maps/tag_T01.properties"; if no
	 * stream is found, the default tagMapping is used and cached instead.
	 */
	Properties loadTrsTag(String trsId) throws IOException {
		Properties trsTagMapping = (Properties) this.trsTagCache.get(trsId);
		if (trsTagMapping == null) {
			InputStream inputStream = getStreamQuiet(this.trsMappingPath + "/tag_" + trsId + ".properties");
			if (inputStream != null) {
				trsTagMapping = new Properties();
				loadProperties(trsTagMapping, inputStream);
			} else {
				trsTagMapping = this.tagMapping;
			}
			this.trsTagCache.put(trsId, trsTagMapping);
		}
		return trsTagMapping;
	}

	/**
	 * Same lookup and caching as loadTrsTag, for "alias_<id>.properties", falling back to
	 * tagAlias.
	 */
	Properties loadTrsAlias(String trsId) throws IOException {
		Properties trsTagAlias = (Properties) this.trsAliasCache.get(trsId);
		if (trsTagAlias == null) {
			InputStream inputStream = getStreamQuiet(this.trsMappingPath + "/alias_" + trsId + ".properties");
			if (inputStream != null) {
				trsTagAlias = new Properties();
				loadProperties(trsTagAlias, inputStream);
			} else {
				trsTagAlias = this.tagAlias;
			}
			this.trsAliasCache.put(trsId, trsTagAlias);
		}
		return trsTagAlias;
	}

	public Object parse(Object source, Map context) throws TransformException {
		// Checked again under the lock so only one thread loads the mappings; a failed load leaves
		// initFlag false, so the next call retries.
		if (!this.initFlag) {
			synchronized (this) {
				try {
					if (!this.initFlag)
						afterPropertiesSet();
				} catch (Exception e) {
					throw new TransformException("pe.tranform_fail_to_init_xml_parser", e);
				}
			}
		}
		try {
			XmlParserHandler handler = new XmlParserHandler(this, this.usingApplicationContext, this.applicationContext);

			handler.setTypeName(this.typeName);
			handler.setNamespaceMapping(this.namespaceMapping);
			handler.setTypeMapping(this.tagTypeMapping);
			handler.setEntityPath(this.entityPath);
			handler.setPathPrefix(this.pathPrefix);
			// The defaults are set first and are only replaced when the context actually holds a
			// transaction id.
			if (this.trsIdName == null) {
				handler.setMapping(this.tagMapping);
				handler.setTagAlias(this.tagAlias);
			} else {
				handler.setTrsIdName(this.trsIdName);
				handler.setMapping(this.tagMapping);
				handler.setTagAlias(this.tagAlias);
				if (context != null) {
					String trsId = (String) context.get(this.trsIdName);
					if (trsId != null) {
						Properties trsTagMapping = loadTrsTag(trsId);
						handler.setMapping(trsTagMapping);
						Properties trsTagAlias = loadTrsAlias(trsId);
						handler.setTagAlias(trsTagAlias);
					}
				}
			}
			// Factory creation is serialised across all instances through the class lock.
			SAXParserFactory spf = (SAXParserFactory) this.parserFactoryThreadLocal.get();
			if (spf == null) {
				synchronized (XmlStreamParser.class) {
					spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					spf.setValidating((this.dtdValidate) || (this.xsdValidate));
					// Validation is on when either DTD or XSD validation is requested; the schema
					// language and source are set per parser below.
					spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					spf.setXIncludeAware(false);
					this.parserFactoryThreadLocal.set(spf);
				}
			}
			SAXParser saxParser = spf.newSAXParser();
			if (this.xsdValidate) {
				saxParser.setProperty(
						"http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
			}
			if (this.schemaSource != null) {
				saxParser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaSource", new File(this.schemaSource));
			}
			// A String is read as a resource location, through the application context when one is
			// set; a missing resource or an unsupported source type returns null, not an error.
			if ((source instanceof String)) {
				InputStream inputStream = null;
				if (this.applicationContext != null) {
					inputStream = getStream((String) source);
				} else {
					inputStream = getClass().getResourceAsStream((String) source);
				}
				if (inputStream == null) {
					return null;
				}
				saxParser.parse(inputStream, handler);
			} else if ((source instanceof InputStream)) {
				saxParser.parse((InputStream) source, handler);
			} else if ((source instanceof InputSource)) {
				saxParser.parse((InputSource) source, handler);
			} else if ((source instanceof File)) {
				saxParser.parse((File) source, handler);
			} else {
				return null;
			}
			Object object = handler.getRootObject();
			handler = null;
			return object;
		} catch (Exception e) {
			// Every failure, including validation and parse errors, is rethrown unchecked as a
			// PeRuntimeException.
			throw new PeRuntimeException("Element create error.", e);
		}
	}

	public void setPathPrefix(String pathPrefix) {
		// Ensures a trailing slash: "data" becomes "data/"; null is stored as is.
		if ((pathPrefix != null) && (!pathPrefix.endsWith("/")))
			pathPrefix = pathPrefix + "/";
		this.pathPrefix = pathPrefix;
	}

	public void setTagTypeClassMapping(String mappingFile) {
		this.tagTypeMappingFile = mappingFile;
	}

	public void setTagClassMapping(String mappingFile) {
		this.tagMappingFile = mappingFile;
	}

	public void setNamespaceMapping(String namespaceMappingFile) {
		this.namespaceMappingFile = namespaceMappingFile;
	}

	public void setDebug(boolean b) {
		this.debug = b;
	}

	public boolean getDebug() {
		return this.debug;
	}

	public void setTagAliasMapping(String mappingFile) {
		this.tagAliasFile = mappingFile;
	}

	public void setUsingApplicationContext(boolean usingApplicationContext) {
		this.usingApplicationContext = usingApplicationContext;
	}

	public Object format(Object data, Map context) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	public void afterPropertiesSet() throws Exception {
		// With an application context, the tag type file is optional and yields empty Properties
		// when unset. The other three files are always read, and any failure propagates, so parse
		// reports it as an init error.
		if (this.applicationContext != null) {
			if (this.tagTypeMappingFile != null) {
				InputStream inputStream = getStream(this.tagTypeMappingFile);
				this.tagTypeMapping = new Properties();
				loadProperties(this.tagTypeMapping, inputStream);
			} else {
				this.tagTypeMapping = new Properties();
			}
			InputStream inputStream = getStream(this.tagMappingFile);
			this.tagMapping = new Properties();
			loadProperties(this.tagMapping, inputStream);

			InputStream tagAliasStream = getStream(this.tagAliasFile);
			this.tagAlias = new Properties();
			loadProperties(this.tagAlias, tagAliasStream);

			InputStream namespaceStream = getStream(this.namespaceMappingFile);
			this.namespaceMapping = new Properties();
			loadProperties(this.namespaceMapping, namespaceStream);
		} else {
			// Without a context, each file is read as a resource relative to this class. A missing
			// resource leaves empty Properties, and a load error is only logged.
			try {
				this.tagAlias = new Properties();
				InputStream inputStream = getClass().getResourceAsStream(this.tagAliasFile);
				if (inputStream != null) {
					loadProperties(this.tagAlias, inputStream);
				}
			} catch (Exception e) {
				log.error("load tagAlias error:" + this.tagAliasFile, e);
			}
			try {
				this.tagTypeMapping = new Properties();
				InputStream inputStream = getClass().getResourceAsStream(this.tagTypeMappingFile);
				if (inputStream != null) {
					loadProperties(this.tagTypeMapping, inputStream);
				}
			} catch (Exception e) {
				log.error("load tagtypemapping error:" + this.tagTypeMappingFile, e);
			}
			try {
				this.tagMapping = new Properties();
				InputStream inputStream = getClass().getResourceAsStream(this.tagMappingFile);
				if (inputStream != null) {
					loadProperties(this.tagMapping, inputStream);
				}
			} catch (Exception e) {
				log.error("load tagmapping error:" + this.tagMappingFile, e);
			}
			try {
				this.namespaceMapping = new Properties();
				InputStream inputStream = getClass().getResourceAsStream(this.namespaceMappingFile);
				if (inputStream != null) {
					loadProperties(this.namespaceMapping, inputStream);
				}
			} catch (Exception e) {
				log.error("load namespaceMapping error:" + this.namespaceMappingFile, e);
			}
		}
		// Set last, so a thread that sees true also sees every mapping assigned above.
		this.initFlag = true;
	}

	/**
	 * Closes the stream even when loading fails.
	 */
	private void loadProperties(Properties props, InputStream inputStream) throws IOException {
		try {
			props.load(inputStream);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	public boolean isDtdValidate() {
		return this.dtdValidate;
	}

	public void setDtdValidate(boolean b) {
		this.dtdValidate = b;
	}

	public void setSchemaSource(String schemaSource) {
		this.schemaSource = schemaSource;
	}

	public void setXsdValidate(boolean b) {
		this.xsdValidate = b;
	}

	public void setEntityPath(String entityPath) {
		this.entityPath = entityPath;
	}

	private InputStream getStream(String resourceId) {
		InputStream inputStream = null;
		try {
			// An id with a colon after its first character, such as "file:/conf/a.properties", is
			// used as a Spring location; others get "classpath:" prepended. Errors are logged,
			// then class-relative lookup is tried.
			if (resourceId.indexOf(':') > 0)
				inputStream = this.applicationContext.getResource(resourceId).getInputStream();
			else
				inputStream = this.applicationContext.getResource("classpath:" + resourceId).getInputStream();
		} catch (Exception e) {
			log.error(e);
		}
		if (inputStream == null) {
			inputStream = getClass().getResourceAsStream(resourceId);
		}
		return inputStream;
	}

	/**
	 * Same resolution as getStream but through the static loader, and errors are dropped silently,
	 * so a missing per-transaction file just yields null.
	 */
	private InputStream getStreamQuiet(String resourceId) {
		InputStream inputStream = null;
		try {
			if (resourceId.indexOf(':') > 0)
				inputStream = resourceLoader.getResource(resourceId).getInputStream();
			else
				inputStream = resourceLoader.getResource("classpath:" + resourceId).getInputStream();
		} catch (Exception localException) {
		}
		if (inputStream == null) {
			inputStream = getClass().getResourceAsStream(resourceId);
		}
		return inputStream;
	}
}
