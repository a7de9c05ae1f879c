/*
 * Encodes a JavaBean through string and counter codecs as its class name, a property count, and
 * then name/value pairs, and decodes it by creating the class and calling setters. Values go
 * through the parent element. A bean already being encoded or decoded on this thread is written as
 * '#' plus its stack index, and parse returns the object at that index.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.springframework.beans.BeanWrapperImpl;

public class ExternBean extends TransformerElement implements
		Format2Extern {
	private StringUtil stringCodec=new StringUtil();
	private CounterUtil countCounter;
	
	public ExternBean(){
		stringCodec.setWidth(1);
		countCounter=new CounterUtil();
		countCounter.setWidth(2);
	}
	public Object format(Object src, Map attributes)
			throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}
	/**
	 * Per-thread stack of beans in progress; a bean's index here is its back-reference id, so
	 * pushes and pops in format and parse must match.
	 */
	private static ThreadLocal objectStack =new ThreadLocal(){
		protected Object initialValue(){
			return new LinkedList();
		}
	};
	public void format(Object src, OutputStream dst)
			throws TransformException {
		LinkedList l=((LinkedList)objectStack.get());
		int id=l.size()-1;
		// Scans from the innermost bean outward comparing identity; id ends at -1 when src is not
		// an ancestor.
		while(id!=-1&&l.get(id)!=src){
			--id;
		}
		if(id!=-1){
			try{
				stringCodec.format("#",dst);
				countCounter.format(dst,id);
			}catch(TransformException e){
				throw e;
			}
			return;
		}
		
		l.addLast(src);
		
		try{
			BeanWrapperImpl bw=new BeanWrapperImpl(src);	
			PropertyDescriptor[] pds = bw.getPropertyDescriptors();
			// Pairs are gathered first so the count can be written before any of them. A property
			// counts only if it is readable, writable, non-null and accepted by check: a bean with
			// name set and email null writes a count of 1.
			Map map = new HashMap(pds.length);
			try {
				stringCodec.format(src.getClass().getName(), dst);
				
				for (int i = 0; i < pds.length; i++) {
					String propertyName = pds[i].getName();
					Method reader = pds[i].getReadMethod();
					Method writer = pds[i].getWriteMethod();
					if(writer==null||reader==null){
						continue;
					}else{
						Object v = reader.invoke(src,null);
						if(v==null||!check(propertyName)){
							continue;
						}else{
							map.put(propertyName, v);
						}
					}
				}
				countCounter.format(dst, map.size());
			} catch (Exception ex) {
				throw new TransformException(getClass().getName()
						+ ".format error: ", ex);
			}
			for(Iterator iter=map.keySet().iterator();iter.hasNext();){
				String key=((String) iter.next());
				Object v=map.get(key);
				try{
					stringCodec.format(key,dst);
					((Format2Extern)getParent()).format(v, dst);
				}catch(Exception e){
					throw new TransformException(getClass().getName()
							+ ".format error: "+key, e);	
				}				
			}
		}finally{
			// Popped in finally to keep the stack aligned even when writing fails.
			l.removeLast();
		}
	}
	
	protected boolean check(String propertyName){
		return true;
	}

	public Object parse(Object src, Map attributes)
			throws TransformException {
		InputStream inputStream = null;
		if (src instanceof InputStream) {
			inputStream = (InputStream) src;
		} else {
			// Non-stream input must be a byte array; it is wrapped once, and that one stream is
			// passed to nested parses.
			inputStream = new ByteArrayInputStream((byte[]) src);
		}
		LinkedList l=(LinkedList)objectStack.get();
		try {
			String name = (String)stringCodec.parse(inputStream, attributes);
			if(name.charAt(0)=='#'){
				//ref
				return l.get(countCounter.parse(inputStream));
			}else{
				Class c = Class.forName(name);
				Object o =c.newInstance();
				l.addLast(o);
				try{
					BeanWrapperImpl bw;
					bw = new BeanWrapperImpl(o);

					// Reads exactly as many pairs as format counted; each setter is found by name
					// through the property descriptor, with no cache.
					for (int count = countCounter.parse(inputStream); count > 0; --count) {
						name = (String)stringCodec.parse(inputStream, attributes);
						PropertyDescriptor descriptor = bw.getPropertyDescriptor(name);
						Object v = ((TransformerElement) getParent()).parse(inputStream, attributes);
						Method writer = descriptor.getWriteMethod();
						writer.invoke(o, new Object[] { v });
					}
					return o;
				}finally{
					l.removeLast();
				}
			}
		} catch (Exception ex) {
			throw new TransformException(getClass().getName()
					+ ".format error: ", ex);
		}
	}

}
