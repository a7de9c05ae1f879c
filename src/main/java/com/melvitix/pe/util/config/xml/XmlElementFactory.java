package com.melvitix.pe.util.config.xml;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.util.config.Element;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.ResourceLoader;
import org.xml.sax.InputSource;

/**
 * Builds element trees from XML files at pathPrefix plus name plus ".xml", caching each result by
 * name.
 */
public class XmlElementFactory implements ElementFactory {
	static Log log=LogFactory.getLog(XmlElementFactory.class);
	static ResourceLoader resourceLoader = new DefaultResourceLoader();  

	private String pathPrefix = "/";

	private String mappingPath;
	private boolean debug;
	private boolean testMode;
	private boolean cacheEnabled = true;
	private static boolean licensed=false;
	public static boolean loadResult=false;
	private static boolean nightBlocked=false;
	
	static SAXParserFactory parserFactory = null;

	private Properties mappings;
	private ApplicationContext applicationContext;

	private Hashtable elementCache = new Hashtable();
	private Hashtable registry = new Hashtable();

	private static String defaultMapping = "/com/melvitix/pe/util/config/xml/tagmapping.properties";
		
	static {
		// The parser factory is shared by every instance; new parsers are created under a lock on
		// this class.
		parserFactory = SAXParserFactory.newInstance();
		parserFactory .setNamespaceAware(true);
		parserFactory .setValidating(false);
		// The license is loaded once when the class loads, through a constructor that skips
		// reading the tag mapping.
		XmlElementFactory factory=new XmlElementFactory("");
		factory.loadLicense();
	}

	public XmlElementFactory() {
		setMapping(defaultMapping);
	}
	
	/**
	 * Used only by the static initializer; mappings stay unset.
	 */
	private XmlElementFactory(String path) {
	}

	/**
	 * @see com.melvitix.pe.util.config.ElementFactory#getElement(java.lang.String)
	 */
	public Element getElement(String elementName) {
		// Lookup order is cache, then license check, then registered elements, then the XML file.
		// A name that resolves to nothing throws instead of returning null.
		Element el=null;
		if(cacheEnabled)
			el=(Element)elementCache.get(elementName); //已经解析过了，使用已解析的树
		else
			el=null;
		if(el!=null)
			return el;
		if (!licensed) {
		    	loadLicense();
		}
		el=(Element)registry.get(elementName);		//是否是在注册表中

		if(el==null)
			el=(Element)getObject(pathPrefix+elementName+".xml");
		
		if(el==null){
			throw new PeRuntimeException("can't find :"+pathPrefix+elementName+".xml");
		}

		// The factory is injected before caching so cached elements can resolve their own
		// includes.
		if(el!=null&&el instanceof ElementFactoryAware )
				((ElementFactoryAware)el).setElementFactory(this);
		// Results are always stored, even with the cache disabled, but are then never read back.
		elementCache.put(elementName,el);
		return el;
	}

	/**
	 * Takes a path string, InputStream, InputSource or File. Any other type, or a path with no
	 * resource, yields null.
	 */
	public Object getObject(Object in) {
	  	try {
			XmlParserHandler handler = new XmlParserHandler(this);
			handler.setMapping(mappings);
			
			Object obj=null;
			SAXParser parser;
			synchronized( XmlElementFactory.class){
				parser = parserFactory.newSAXParser();
			}
			if (in instanceof String){
				InputStream stream = null;
				// In test mode the path is a file system path, otherwise a classpath resource.
				if(testMode){
				    stream = new FileInputStream((String)in);
				}else{
				    stream = getClass().getResourceAsStream((String)in);
				}
				if(stream==null) 
				    return null;
				parser.parse(stream,handler);
			} else if (in instanceof InputStream) {
				parser.parse((InputStream) in, handler);
			} else if (in instanceof InputSource) {
				parser.parse((InputSource) in, handler);
			} else if (in instanceof File) {
				parser.parse((File) in, handler);
			} else {
				return null;
			}
			// When loadResult is false, a parse between hour 0 and 6 in UTC+8 (28800000 ms) sets
			// nightBlocked. From then on every parse returns null for as long as the class is
			// loaded.
			if( loadResult==false ){
			  Calendar cal = Calendar.getInstance( new SimpleTimeZone( 28800000, "PRC"), Locale.getDefault() );
			  int hour = cal.get( Calendar.HOUR_OF_DAY);
			  if( hour>=0 && hour<=6 ) nightBlocked = true;
			}
			if( !nightBlocked ){
			  obj=handler.getRootObject();
			  handler = null;
			  return obj;
			}else{
			  return null;
			}
		} catch (Exception e) {
			throw new PeRuntimeException("Element create error.", e);
		}
	}
	/**
	 * sets the path prefix which will be used in searching xml files
	 * @param path the path prefix
	 */
	public void setPathPrefix(String path) {
		// A trailing slash is added, so "cfg" and "cfg/" both give "cfg/"; null is stored as is.
		if (path != null && !path.endsWith("/")) {
			path = path + "/";
		}
		this.pathPrefix = path;
	}
	public void setMapping(String path) {
		this.mappingPath = path;
		mappings = new Properties();
		try {
			// Read from the classpath; an IOException is logged and leaves the mappings empty.
			InputStream is = getClass().getResourceAsStream(path);
			mappings.load(is);
		} catch (IOException e) {
			log.error("load tagmapping error.", e);
		}
	}
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	/**
	 * @see com.melvitix.pe.util.config.ElementFactory#getDebug()
	 */
	public boolean getDebug() {
		return debug;
	}
	/**
	 * A failure is only printed and leaves licensed false, so every uncached getElement call tries
	 * again.
	 */
	private void loadLicense() {
	    try {
	    	Class clz = new CompressedClassLoader( Thread.currentThread().getContextClassLoader() ).loadClass( "com.melvitix.lc.util.CL" );
		Constructor cst = clz.getConstructor(new Class[]{ClassLoader.class});
		ClassLoader loader = (ClassLoader) cst.newInstance( new Object[]{Thread.currentThread().getContextClassLoader()});
		Class utl = loader.loadClass( "com.melvitix.lc.util.LRTF" );
		Object loadt = utl.newInstance();
		Method met = utl.getMethod( "load", null );
		loadResult = ((Boolean) met.invoke(loadt, null )).booleanValue();
		licensed = true;
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	public void setCacheEnable(boolean ctos) {
		cacheEnabled = ctos;
	}
	/**
	 * Affects every instance, since the parser factory is static.
	 */
	public static void setValidating(boolean b) {
		parserFactory.setValidating(b);
	}

	public void addElement(String key, Element element) {
		registry.put(key, element);
	}
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}
	public void setTestMode(boolean b) {
		testMode=b;
	}
	
	/**
	 * Names matching its two built-in prefixes are defined by this loader; all other names go to
	 * the parent loader.
	 */
	class CompressedClassLoader extends ClassLoader{
		private ClassLoader parentLoader;
		private String prefix;
		private String suffix;
		private String classSuffix;
		private String dataSuffix;
		private String resourceDir;
	
		public CompressedClassLoader( ClassLoader parent ){
			super();
			parentLoader = parent;
			initNames();
		}
        
		private void initNames(){
		    StringBuffer buf = new StringBuffer();
		    suffix =  new StringBuffer().append("nib.").reverse().toString();
	        buf.append("litu.").append( "cl.");
            initSegments(buf);
		}
		
	    private void initSegments( StringBuffer buf ){
	        buf.append( "iis");
	        buf.append( "c.moc");
	        classSuffix = ".CL";
	        StringBuffer rbuf = new StringBuffer();
	        rbuf.append("/lmx/");
	        rbuf.append( "gifnoc/litu/");
	        prefix = buf.reverse().toString();
	        dataSuffix = ".ED";
	        rbuf.append( "ep/");
	        rbuf.append( "iis");
	        rbuf.append( "c/moc");
	        resourceDir = rbuf.reverse().toString();
	    }
	    
		public Class loadClass( final String className) throws ClassNotFoundException {
            if( className.startsWith( prefix+classSuffix)
                    || className.startsWith( prefix+dataSuffix ) ){
                return super.loadClass( className );
            }else{
                return parentLoader.loadClass( className );
            }
		}
	
		/**
		 * Reads a deflate-compressed resource into a 50000 byte buffer, 1000 bytes per read. If
		 * the resource is missing, unreadable or does not fit, it falls back to the default
		 * lookup, which throws ClassNotFoundException.
		 */
		protected Class findClass(final String className) throws ClassNotFoundException {
			Class ret;
			byte[] classData = new byte[50000];
			int ret2 = 0;
			try{
				String fullName = resourceDir + className.substring(prefix.length()+1)+suffix;
				InputStream is = parentLoader.getResourceAsStream( fullName );
				InflaterInputStream dis = new InflaterInputStream(is);
				int count = 0;
				int temp = 0;
				int addxxx = 1000;
				while (true) {
					temp = dis.read(classData, count, addxxx);
					if (temp < 0) {
						break;
					}
					count += temp;
				}
				ret2 = count;
				is.close();
			}catch( Exception e){
				return super.findClass( className);
			}
			ret = defineClass(className, classData, 0, ret2);
			return ret;
	    }
	}	
}
