package com.melvitix.pe.util.config.xml;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.util.config.Element;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.EmptyStackException;
import java.util.Properties;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that creates one element per tag from the class mapped to its local name and links
 * each element to its parent.
 */
public class XmlParserHandler extends DefaultHandler {
	
	static Log log=LogFactory.getLog(XmlParserHandler.class);
	protected boolean escapeNewlines = false;
	private Object rootObject;
	private Stack elementStack;
	private Properties tagMapping;
	private ElementFactory elementFactory;
	private final static String basePath="/com/melvitix/pe/util/config/xml/";
	protected XmlParserHandler(ElementFactory elementFactory) throws java.io.UnsupportedEncodingException
	{
		this.elementFactory = elementFactory;
		if(elementFactory instanceof XmlElementFactory){
			XmlElementFactory xf = (XmlElementFactory)elementFactory;
			
		}
	}
	
	public Properties getMapping() {
		return tagMapping;
	}

	public void setMapping(Properties mapping) {
		this.tagMapping = mapping;
	}

	/**
	 * Call only after parsing ends, since this drops the element stack; startDocument creates a
	 * new one.
	 */
	public Object getRootObject() {
		elementStack=null;
		return rootObject;
	}
	//SAX
	public void warning(SAXParseException e) throws SAXException {
		log.warn("sax parsing warning!", e);
	}

	public void error(SAXParseException e) throws SAXException {
		log.error("sax parsing error!", e);
		throw e;
	}
	
	public void fatalError(SAXParseException e) throws SAXException {
		log.fatal("sax parsing fatal!", e);
		throw e;
	}
	
	public void startDocument() {
		elementStack   = new Stack();
	}

	public void endDocument() {
		
	}

	public void startElement(String uri,String localName,String qName,Attributes attributes) throws SAXException
   {
	   Element el=null;
	   try{
	   	// A tag with no mapping, or whose class cannot be created, stops the parse after printing
	   	// the trace.
	   	el=(Element)Class.forName(tagMapping.getProperty(localName)).newInstance();
	   	if(el instanceof ElementFactoryAware){
				((ElementFactoryAware)el).setElementFactory(elementFactory);
			}

	   }catch(Exception e){
	   	e.printStackTrace();
	   	throw new SAXException(e);
	   }	
	   
       //把属性值Map放入对象相应的属性值中
       BeanWrapperImpl bean=new BeanWrapperImpl(el);
       // Each attribute sets the bean property of the same local name; Spring throws if no such
       // writable property exists.
       if (attributes.getLength() > 0) {
       		for(int i=0;i<attributes.getLength();i++){
       			String key=attributes.getLocalName(i);
       			String value=attributes.getValue(i);
       			
       			bean.setPropertyValue(attributes.getLocalName(i),attributes.getValue(i));
       		}
       }
        
       //如果不是根元素的话，则为对象父子关系赋值
       try{
	       // An empty stack means this is the root element.
	       Element parent=(Element)elementStack.peek();
	       el.setParent(parent);
       }catch(EmptyStackException e){
       		el.setParent(null);
       }
       
       elementStack.push(el);
   }

    public void endElement(String uri, String localName, String qName)throws SAXException {
    	// Each closed element becomes the root candidate, so after the last end tag this holds the
    	// document root. Children are attached only when they close, which keeps document order.
    	rootObject=elementStack.pop();
    	Element parent=((Element)rootObject).getParent();
    	if(parent!=null){
    		parent.addChild(rootObject);
    	}
    }
    
    /**
     * Each call replaces the element's content, so when the parser splits text only the last piece
     * remains.
     */
    public void characters(char[] ch,int start,int length){
    	String content = escapeXml(new String(ch,start,length));
    	((Element)elementStack.peek()).setContent(content);
    }
    /**
     * Escapes <, >, & and double quotes. CR and LF become numeric references only when
     * escapeNewlines is set, so "\n" gives "&#10;"; otherwise they fall through and are kept as
     * they are.
     */
    protected String escapeXml(String value) {
        StringBuffer buf = new StringBuffer();
        int len = (value != null) ? value.length() : 0;
        for (int i=0; i<len; i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '<': {
                    buf.append("&lt;");
                    break;
                }
                case '>': {
                    buf.append("&gt;");
                    break;
                }
                case '&': {
                    buf.append("&amp;");
                    break;
                }
                case '"': {
                    buf.append("&quot;");
                    break;
                }
                case '\r':
                case '\n': {
                    if (escapeNewlines) {
                        buf.append("&#");
                        buf.append(Integer.toString(ch));
                        buf.append(';');
                        break;
                    }
                }
                default: {
                    buf.append(ch);
                }
            }
        } // for
        return buf.toString();
    } // escapeXml(String):String
    
    /**
     * Looks up a DTD by its file name under basePath, so "a/b/c.dtd" loads basePath plus "c.dtd".
     * If that fails, the whole systemId is tried from the classpath root. An empty systemId
     * returns null, leaving resolution to the parser.
     */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
		try {
			if (!(systemId == null || systemId.equals(""))) {
				int i = systemId.lastIndexOf('/') == -1 ? 0 : systemId
						.lastIndexOf('/') + 1;
				Resource r = new ClassPathResource(
						basePath + systemId.substring(i), this.getClass());
				InputSource is = new InputSource(r.getInputStream());
				is.setPublicId(publicId);
				is.setSystemId(systemId);
				return is;
			}
		} catch (Exception e) {
			try{
				InputStream in=null;
				if (!(systemId == null || systemId.equals(""))) {
					Resource rr= new ClassPathResource("/"+systemId, this.getClass());
					in=rr.getInputStream();
						InputSource is = new InputSource(in);
						is.setPublicId(publicId);
						is.setSystemId(systemId);
						return is;
				}
			}catch(Exception e1){
				throw new PeRuntimeException("pe.transform.tail_to_resolveEntity", e);
			}
		}
		return null;
	}
}
