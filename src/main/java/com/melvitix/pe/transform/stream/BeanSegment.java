/*
 * Maps a JavaBean to and from a sequence of child elements, where each child's name is a bean
 * property path read or written through Spring's BeanWrapperImpl. Formatting reads each property
 * in child order and writes its encoding to the stream. Parsing creates a new instance of
 * beanClassName and parses the children in the same order from one stream. It then sets every
 * non-null result on the bean. The child order therefore fixes the byte layout in both directions.
 */
package com.melvitix.pe.transform.stream;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.TransformerListNode;
import com.melvitix.pe.util.config.Element;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.springframework.beans.BeanWrapperImpl;

public class BeanSegment extends TransformerListNode implements ElementFactoryAware,Format2Stream{
		private String beanClassName;
	    protected ElementFactory elementFactory;

	    
	    /**
	     * The default name "bean" is what makes toString print a bare <bean> tag.
	     */
	    public BeanSegment() {
	    	this.setName("bean");
	    }

	    public Object format(Object o, Map context) throws TransformException {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        format(baos, o, context);
	        return baos.toByteArray();
	    }

	    public void format(OutputStream out, Object obj, Map context) throws TransformException {
	        // A null bean writes no bytes at all, so none of its children take up space in the
	        // output.
	        if (obj==null){
	        	return;
	        }
	        Object[] children = getChildren();
	        BeanWrapperImpl beanWrapper=new BeanWrapperImpl(obj);
	        for (int i = 0; i < children.length; i++) {
	            Element element = (Element) children[i];
	            try {
	            	// A child name that is not a readable property of the bean makes
	            	// BeanWrapperImpl throw, and the exception is wrapped below.
	            	Object property=beanWrapper.getPropertyValue(element.getName());
	            	if (log.isDebugEnabled()){
	        			log.debug("format->"+element.getName()+"="+property);
	        		}
	                // A child that is neither Format2Stream nor TransformerElement has its
	                // property read but writes nothing.
	                if (element instanceof Format2Stream) {
	                    ((Format2Stream) element).format(out, property, context);
	                } else if(element instanceof TransformerElement){
	                    out.write((byte[]) ((TransformerElement) element).format(property, context));
	                }
	            } catch (Exception e) {
	                throw new TransformException(getClass().getName() + ".format error: "+element.getName(), e);
	            }
	        }
	    }

	    public Object parse(Object in, Map context) throws TransformException {
	    	try{
		        InputStream is;
		        // Accepts either a stream or a raw byte[]. Any other input type fails the cast and
		        // is wrapped as a TransformException.
		        if (in instanceof InputStream){
		        	is=(InputStream)in;
		        }else{
		        	is=new ByteArrayInputStream((byte[])in);
		        }
		        // The class is loaded and instantiated on every parse, so it needs an accessible
		        // no-arg constructor.
		        Class beanClass=Class.forName(beanClassName);
		        Object beanObject=beanClass.newInstance();
		        BeanWrapperImpl beanWrapper=new BeanWrapperImpl(beanObject);
		        Object[] children = getChildren();
		        for (int i = 0; i < children.length; i++) {
		            Element element = (Element) children[i];
		            // A Skip child still consumes its bytes to keep the following children
		            // aligned, but its name is never set on the bean.
		            if (element instanceof Skip){
		            	((TransformerElement) element).parse(is, context);
		            }else{
			            Object  property = ((TransformerElement) element).parse(is, context);
		
			            // A null result leaves the property at whatever value the new instance
			            // already had.
			            if (property != null) {
			            	beanWrapper.setPropertyValue(element.getName(), property);
			            	if (log.isDebugEnabled()){
			        			log.debug("parse->"+element.getName()+"="+property);
			        		}
			            }
		            }
		        }
		        return beanObject;
	    	}catch(Exception e){
	    		throw new TransformException(getClass().getName() + ".format error: ",e);
	    	}
	    }
	  

	  

	    public void setElementFactory(ElementFactory factory) {
	        this.elementFactory = factory;
	    }
	    
	    public String toString(){
			 if (this.getName().equals("bean")){
				  return "<bean>";
			  }else{
				  return new StringBuffer("<bean name=\"").append(getName()).append("\">").toString();
			  }
	     }

	     /**
	      * These attribute names are exposed to the configuration layer, and beanClassName is
	      * filled through its setter.
	      */
	     public String[] getAttributes(){
	    	 return new String[]{"name","beanClassName"};
	     }

		public void setBeanClassName(String beanClassName) {
			this.beanClassName = beanClassName;
		}
}
