/*
 * Turns an XML document into an object tree by SAX-parsing it with an XmlParserHandler that is
 * given tag-to-class and alias tables loaded from classpath properties files. Settings arrive
 * through setters, and afterPropertiesSet, the Spring InitializingBean hook, builds one
 * namespace-aware SAXParserFactory whose validation follows the DTD and XSD flags. If the hook was
 * not run, parse runs it on first use. Each parse call creates a fresh handler and parser, applies
 * the XSD properties, picks the input by its type and returns the handler's root object. Only the
 * parse direction is supported.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.ResourceLoader;
import org.xml.sax.InputSource;

public class XmlStreamParser extends TransformerElement implements
        InitializingBean {

    static Log log = LogFactory.getLog(XmlStreamParser.class);
    static ResourceLoader resourceLoader = new DefaultResourceLoader();
    private String pathPrefix = "/";

    private boolean debug;

    private boolean initialized = false;
    private boolean dtdValidate = false;
    private boolean xsdValidate = false;
    private String entityPath = "/";
    /**
     * Passed to each handler only when usingApplicationContext is true; otherwise handlers receive
     * null.
     */
    private ApplicationContext applicationContext = null;

    //是否使用applicationContext进行创建对象 
    private boolean usingApplicationContext = false;
    
    private String schemaSource = null;

	/** sax parser JAXP markup for schema validation. */
	static final String JAXP_SCHEMA_LANGUAGE =
		"http://java.sun.com/xml/jaxp/properties/schemaLanguage";

	/** sax parser JAXP markup for local validation. */
	static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	static final String JAXP_SCHEMA_SOURCE = 
		"http://java.sun.com/xml/jaxp/properties/schemaSource";
        
	/**
	 * set a app context when we using an application context to create Element
	 * @param applicationContext
	 * @throws BeansException
	 */
	void setApplicationContext(ApplicationContext applicationContext) throws BeansException
	{
		this.applicationContext = applicationContext;
	}

    /**
     * Runs afterPropertiesSet lazily on first use, so a parser set up without a container still
     * works. An init failure becomes a TransformException, while any failure during parsing
     * becomes a PeRuntimeException.
     */
    public Object parse(Object in, Map ctx) throws TransformException {
        if (!initialized) {
            try {
				this.afterPropertiesSet();
			} catch (Exception e) {
				throw new TransformException("init failed",e);
			}
        }

        try {
            // Each call builds its own handler, so per-document state stays in it, while the
            // mapping Properties objects are shared by all calls.
            XmlParserHandler handler = null;
            if(this.usingApplicationContext)
            {
            	handler = new XmlParserHandler(this.applicationContext);
            }else
            {
            	handler = new XmlParserHandler(null);
            }
            handler.setMapping(this.tagClassMapping);
            handler.setTagAlias(this.tagAliasMapping);
            handler.setEntityPath(this.entityPath);
            org.xml.sax.InputSource is = null;
            SAXParser saxparser;
            // JAXP does not guarantee that SAXParserFactory is thread-safe, so creating parsers
            // from the shared factory is serialized; the parser itself is used only by this call.
            synchronized(XmlStreamParser.class) {
                saxparser = saxParserFactory.newSAXParser();
            }
            
            // The schema language is set only in XSD mode, and the factory is validating then,
            // because afterPropertiesSet enables validation when either flag is true.
            if (this.xsdValidate) {
            	saxparser.setProperty(this.JAXP_SCHEMA_LANGUAGE, this.W3C_XML_SCHEMA);
            }
            // Applied only when xsdValidate is set. The path is a file-system path, not a
            // classpath resource.
            if (this.xsdValidate && this.schemaSource != null) {            	
            	saxparser.setProperty(this.JAXP_SCHEMA_SOURCE, new File(this.schemaSource));
            }

            // A String is a classpath resource name resolved relative to this class, or from the
            // classpath root when it starts with '/'. A stream, InputSource or File is parsed
            // directly, and any other input type yields null.
            if (in instanceof String) {
                java.io.InputStream instream = this.getClass().getResourceAsStream((String) in);
                // A missing resource returns null instead of throwing.
                if (instream == null) {
                    return null;
                }
                saxparser.parse(instream, handler);
            } else if (in instanceof java.io.InputStream) {
                saxparser.parse((java.io.InputStream) in, handler);
            } else if (in instanceof org.xml.sax.InputSource) {
                saxparser.parse((InputSource)in,handler);
            } else if (in instanceof java.io.File) {
                saxparser.parse((java.io.File) in, handler);
            } else {
                return null;
            }
            return handler.getRootObject();
        } catch (Exception e) {
            throw new PeRuntimeException("Element create error.",e);
        }
    }

    /**
     * Adds a trailing slash, e.g. "conf" becomes "conf/", while "conf/" and null are kept as
     * given.
     */
    public void setPathPrefix(String pathPrefix) {
        if (pathPrefix != null && !pathPrefix.endsWith("/")) {
            pathPrefix = new StringBuffer().append(pathPrefix).append("/")
                    .toString();
        }
        this.pathPrefix = pathPrefix;
    }

    private Properties tagClassMapping;
    /**
     * 设置标签class的mapping文件
     *
     * @param mappingPath
     * mapping文件路径
     */
    public void setTagClassMapping(String mappingPath) {
        // A new Properties replaces any earlier mapping. If the resource is missing or unreadable,
        // the error is logged rather than thrown and the mapping stays empty or partly loaded.
        tagClassMapping = new Properties();
        java.io.InputStream in = null;
        try {
            in = this.getClass().getResourceAsStream(
                    mappingPath);
            tagClassMapping.load(in);
        } catch (Exception e) {
            log.error(new StringBuffer().append("load tagmapping error:").append(
                    mappingPath).toString(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException ignore) {
                }
            }
        }
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean getDebug() {
        return this.debug;
    }

    private Properties tagAliasMapping;

    /**
     * 别名表
     * 
     * @param mappingPath
     */
    public void setTagAliasMapping(String mappingPath) {
        // Follows the same loading rules as setTagClassMapping; parse hands the alias table to
        // each handler.
        tagAliasMapping = new Properties();
        java.io.InputStream in = null;
        try {
            in = this.getClass().getResourceAsStream(
                    mappingPath);
            tagAliasMapping.load(in);
        } catch (Exception e) {
            log.error(new StringBuffer().append("load tagAlias error:").append(
                    mappingPath).toString(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException ignore) {
                }
            }
        }
    }
    
	/**
	 * set usingApplicationContext
	 * @param usingApplicationContext
	 */
	public void setUsingApplicationContext(boolean usingApplicationContext) {
		this.usingApplicationContext = usingApplicationContext;
	}

    /**
     * Only parsing is supported; formatting always throws.
     */
    public Object format(Object out, java.util.Map ctx)
            throws TransformException {
        throw new PeRuntimeException("unsupported_method");
    }
    
    private SAXParserFactory saxParserFactory = null;
    
    /**
     * Builds the factory once. dtdValidate and xsdValidate must be set before this runs, or before
     * the first parse, because later changes never reach the factory that already exists.
     */
    public void afterPropertiesSet() throws Exception {
    	saxParserFactory = SAXParserFactory.newInstance();
    	saxParserFactory.setNamespaceAware(true);
    	//如果设置了dtd或xsd校验中的任一项，就作.
    	saxParserFactory.setValidating(this.dtdValidate || this.xsdValidate);
    	// External general entities, external parameter entities and XInclude are switched off, so
    	// the parser does not pull in outside content while reading.
    	saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	saxParserFactory.setXIncludeAware(false);
        initialized = true;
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
