/*
 * Serializes a Java bean to a byte stream and rebuilds it. format writes the class name as a
 * length byte plus ISO-8859-1 bytes. It then writes each non-null property that has both a getter
 * and a setter as a length-prefixed name followed by the value encoded by the parent element, and
 * ends with the end marker. parse reads the same layout, creates the class through its no-arg
 * constructor and sets each property through its setter. Both directions share one static
 * per-class cache of accessors filtered by check(), so the names written are the keys looked up
 * when reading.
 */
package com.melvitix.pe.transform.stream.extern;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.IOUtils;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.BeanWrapperImpl;

/**
 * 支持简单属性的Java-Bean转换.
 * 
 * 属性不需要按定的顺序，支持继承对象中的方法. 
 * 需要将类属性名称传输,当属性值为空时不进行传输.
 * 
 * 特别注意:注意: 会将'$'作为结束标识，因此属性名称不能以'$'号开头。 
 * 
 *
 */
public class SimpleExBean extends TransformerElement implements Format2Extern {

	private CounterUtil sizeCounter = new CounterUtil();
	
	/**
	 * parse reads this as a name of length 1 whose text is "$", which is how its loop tells the
	 * end of a record from a property name.
	 */
	private static final byte[] endMarker = new byte[]{1,'$'} ;
	
	
	/**
	 * Static, so every instance and thread shares it; it maps a Class to a HashMap from property
	 * name to BeanProps.
	 */
	private static Map beanPropsCache = new ConcurrentReaderHashMap() ;
	
	
	public SimpleExBean(){
		sizeCounter.setWidth(2);
	}

	
	
	public Object format(Object obj, Map argMap) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	public void format(Object obj, OutputStream stream) throws TransformException {
		
		try {
			// The class name length goes out as a single byte, so it has to lie in 0 to 255 for
			// parse to read it back.
			byte[] clsName = obj.getClass().getName().getBytes("8859_1") ;
			stream.write(clsName.length);
			stream.write(clsName);
			
			
			Map beanProps = (Map)beanPropsCache.get(obj.getClass()) ;
			
			// On a cache miss the map keeps only properties with both a getter and a setter that
			// check() accepts, so parse never meets a property it cannot set.
			if(beanProps == null){
				BeanWrapperImpl bw = new BeanWrapperImpl(obj);
				beanProps = new HashMap() ;
				PropertyDescriptor[] props = bw.getPropertyDescriptors() ;
				
				for (int i = 0; i < props.length; i++) {
					String prop = props[i].getName() ;
					
					Method readMethod = props[i].getReadMethod();
					Method writeMethod = props[i].getWriteMethod();
					
					if(writeMethod == null || readMethod == null)continue ;
					
					if(!check(prop)){
						continue ;
					}else{
						beanProps.put(prop,new BeanProps(prop , readMethod,writeMethod));
					}
					
				}
				beanPropsCache.put(obj.getClass(), beanProps) ;
			}
			
			// HashMap order decides the write order; parse looks each name up, so the order does
			// not matter to it.
			Iterator it = beanProps.values().iterator() ;
			
			while(it.hasNext()){
				BeanProps props = (BeanProps)it.next() ;
				// The parent must implement Format2Extern, since it encodes each value; nested
				// beans and strings therefore use whatever the parent delegates to.
				props.format((Format2Extern)getParent(), stream, obj);
			}
			
			//设置结束标记
			stream.write(endMarker) ;
			
		} catch (Exception e) {
			// Reflection and I/O failures are wrapped alike, and the stream may already hold part
			// of the record.
			throw new TransformException(this.getClass().getName()
					+ ".format error: ", e);
		}
	}

	
	/**
	 * 在这里可以检查哪些属性不需要格式化，子类可以返回false - 以避免将那些属性格式化。
	 */
	protected boolean check(String prop) {
		// The result is stored in beanPropsCache with the class, so it is asked when a class is
		// first seen rather than on every call.
		return true;
	}



	public Object parse(Object obj, Map argMap) throws TransformException {
		try {
			
			// The argument must be an InputStream positioned at a record written by format; its
			// first byte is the class name length.
			int clsLen = ((InputStream)obj).read() ;
			byte[] clsN = new byte[clsLen] ;
			IOUtils.readFull((InputStream)obj, clsN) ;
			
			String cls = new String(clsN,"8859_1") ;
			Class clazz = Class.forName(cls) ;
			
			// The class needs an accessible no-arg constructor.
			Object object = clazz.newInstance() ;
			AliasProcessor.register(object) ;
			
			Map beanProps = (Map)beanPropsCache.get(clazz) ;
			if(beanProps == null){
				BeanWrapperImpl bw = new BeanWrapperImpl(object);
				beanProps = new HashMap() ;
				PropertyDescriptor[] props = bw.getPropertyDescriptors() ;
				
				for (int i = 0; i < props.length; i++) {
					String prop = props[i].getName() ;
					
					Method readMethod = props[i].getReadMethod();
					Method writeMethod = props[i].getWriteMethod();
					
					if(writeMethod == null || readMethod == null)continue ;
					
					if(!check(prop)){
						continue ;
					}else{
						beanProps.put(prop,new BeanProps(prop , readMethod,writeMethod));
					}
				}
				
				beanPropsCache.put(clazz, beanProps) ;
			}
			
			while(true){
				// Each entry starts with a one-byte name length; the end marker reads as length 1
				// and name "$".
				int len = ((InputStream)obj).read() ;
				byte[] bs = new byte[len] ;
				IOUtils.readFull((InputStream)obj, bs) ;
				String propName = new String(bs,"8859_1") ;
				
				//遇到结束序列
				if(propName.charAt(0) == '$')break ;
				
				
				// Decoded by the parent, mirroring the parent's format call on the writing side.
				Object propValue = ((TransformerElement)getParent()).parse((InputStream)obj, argMap);
				BeanProps props = (BeanProps)beanProps.get(propName) ;
				
				props.setProp(object,propValue);
			}

			return object ;
			
		} catch (Exception e) {
			log.error("parse error: ",e) ;
			throw new TransformException(this.getClass().getName()
					+ ".parse_error: ", e);
		}
	}


	
	
	private class BeanProps{
		
		private Method readMethod ;
		
		private Method writeMethod ;
		
		private String propName ;
		
		/**
		 * Byte 0 is the name length and the ISO-8859-1 bytes follow, so "age" becomes
		 * {3,'a','g','e'}.
		 */
		private byte[] prefixedName ;
		
		BeanProps(String propName ,Method readMethod,Method writeMethod) throws UnsupportedEncodingException{
			this.propName = propName ;
			this.readMethod = readMethod ;
			this.writeMethod = writeMethod ;
			
			byte[] pn = propName.getBytes("8859_1") ;
			
			prefixedName = new byte[pn.length + 1] ;
			prefixedName[0] = (byte)pn.length ;
			System.arraycopy(pn, 0, prefixedName, 1, pn.length);
		}
		
		void format(Format2Extern f2,OutputStream stream , Object object) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, IOException, TransformException{
			Object value = readMethod.invoke(object, null);
			
			//不输出空值
			if(value == null) return ;
			
			//输出属性名称
			stream.write(prefixedName) ;
			f2.format(value, stream);
		}
		
		void setProp(Object object , Object value) throws Exception{
			try {
				writeMethod.invoke(object, value) ;
			} catch (Exception e) {
				log.error(new StringBuffer("object:").append(object)
						.append(' ').append("propValue:").append(value).append(" method: ")
						.append(writeMethod.getName()).toString(),
						e);
				// After logging the target, value and setter name, the exception is rethrown so
				// parse wraps it in TransformException.
				throw e ;
			}
			
		}
	}

	
		
	

}
