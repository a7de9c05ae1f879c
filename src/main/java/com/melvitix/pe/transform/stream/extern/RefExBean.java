/*
 * Writes a JavaBean as its class name, a property count and name/value pairs, all encoded by the
 * parent transformer, and rebuilds it on parse by instantiating the named class and calling
 * setters. The readable and writable properties of each class are found once through Spring's
 * BeanWrapperImpl and kept in a static cache that format and parse share. Parse sets properties by
 * name, so their order on the stream does not matter.
 */
package com.melvitix.pe.transform.stream.extern;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.melvitix.pe.core.PeRuntimeException;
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
 * 这个方式和SimpleExBean的区别在于这个的更加完整一些(空值属性也会输出)。
 * 
 *
 */
public class RefExBean extends TransformerElement implements Format2Extern {

	/**
	 * Property count codec set to width 2; format does not check the count against a limit.
	 */
	private CounterUtil sizeCounter = new CounterUtil();
	
	private static final byte[] endMarker = new byte[]{1,'$'} ;
	
	
	/**
	 * Static and keyed only by bean class, so every RefExBean instance and subclass shares one
	 * entry per class, holding the property set built the first time that class was seen.
	 */
	private static Map beanPropsCache = new ConcurrentReaderHashMap() ;
	
	
	public RefExBean(){
		sizeCounter.setWidth(2);
	}
	
	public Object format(Object obj, Map argMap) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	public void format(Object obj, OutputStream stream) throws TransformException {
		
		try {

			// The class name goes first so parse can instantiate the bean before reading
			// properties.
			String cls = obj.getClass().getName() ;
			
			((Format2Extern)getParent()).format(cls, stream);
			
			
			Map beanProps = (Map)beanPropsCache.get(obj.getClass()) ;
			
			if(beanProps == null){
				BeanWrapperImpl bw = new BeanWrapperImpl(obj);
				beanProps = new HashMap() ;
				PropertyDescriptor[] props = bw.getPropertyDescriptors() ;
				
				for (int i = 0; i < props.length; i++) {
					String prop = props[i].getName() ;
					
					Method readMethod = props[i].getReadMethod();
					Method writeMethod = props[i].getWriteMethod();
					
					// A property needs both a getter, used by format, and a setter, used by parse;
					// otherwise it is skipped.
					if(writeMethod == null || readMethod == null)continue ;
					
					if(!check(prop)){
						continue ;
					}else{
						beanProps.put(prop,new BeanProps(prop , readMethod,writeMethod));
					}
					
				}
				beanPropsCache.put(obj.getClass(), beanProps) ;
			}
			
			// The count is the number of cached properties; null values are still written, so each
			// property yields one pair.
			sizeCounter.format(stream, beanProps.size());
			Iterator it = beanProps.values().iterator() ;
			
			while(it.hasNext()){
				BeanProps props = (BeanProps)it.next() ;
				// Pairs follow HashMap iteration order, which parse does not rely on.
				props.format((Format2Extern)getParent(), stream, obj);
			}
			
		
			
		} catch (Exception e) {
			throw new TransformException(this.getClass().getName()
					+ ".format error: ", e);
		}
	}

	
	/**
	 * 在这里可以检查哪些属性不需要格式化，子类可以返回false - 以避免将那些属性格式化。
	 */
	protected boolean check(String prop) {
		// Consulted only while a class's property map is first built; later calls reuse the cached
		// result.
		return true;
	}

	public Object parse(Object obj, Map argMap) throws TransformException {
		try {
			// A placeholder is registered before the class name is read, reserving this bean's
			// alias ahead of anything parsed for it; it is swapped for the real instance right
			// after construction, still before any property is parsed.
			int alias = AliasProcessor.register(new Object()) ;
			
			// The input must be an InputStream here; a byte array fails this cast.
			String cls = (String) ((TransformerElement)getParent()).parse((InputStream)obj, argMap);
			Class clazz = Class.forName(cls) ;
			
			// Requires an accessible no-argument constructor.
			Object object = clazz.newInstance() ;
			AliasProcessor.replaceRegister(alias, object) ;
			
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
			
			int	size = sizeCounter.parse((InputStream)obj);
			
			 
			for (int i = 0; i < size; i++) {
				String propName = (String)((TransformerElement)getParent()).parse((InputStream)obj, argMap);
				Object propValue = ((TransformerElement)getParent()).parse((InputStream)obj, argMap);
				// A name absent from the cached map gives null, so the next call fails; like any
				// error here, it is logged and rethrown as a TransformException.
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


	
	
	/**
	 * One property's name with its getter and setter.
	 */
	private class BeanProps{
		
		private Method readMethod ;
		
		private Method writeMethod ;
		
		private String propName ;
		
		private byte[] prefixedName ;
		
		BeanProps(String propName ,Method readMethod,Method writeMethod) throws UnsupportedEncodingException{
			this.propName = propName ;
			this.readMethod = readMethod ;
			this.writeMethod = writeMethod ;
		}
		
		void format(Format2Extern f2,OutputStream stream , Object object) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, IOException, TransformException{
			// The getter is called with no arguments; the name is written before the value,
			// matching the read order in parse.
			Object value = readMethod.invoke(object, null);
			//输出属性名称
			f2.format(propName, stream);
			f2.format(value, stream);
		}
		
		void setProp(Object object , Object value) throws Exception{
			try {
				writeMethod.invoke(object, value) ;
			} catch (Exception e) {
				// Logs the object, the value and the setter name, then rethrows the same exception
				// unchanged.
				log.error(new StringBuffer("object:").append(object)
						.append(' ').append("propValue:").append(value).append(" method: ")
						.append(writeMethod.getName()).toString(),
						e);
				throw e ;
			}
			
		}
	}

	
		
	

}
