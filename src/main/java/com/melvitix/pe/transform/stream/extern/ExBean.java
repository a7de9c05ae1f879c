/*
 * Writes a JavaBean to a byte stream and reads it back. The stream holds the bean's class name,
 * then a name and value for each non-null property that has both a getter and a setter, then an
 * end marker; parse creates the class and calls the setters. Property values go to the parent
 * element, which may call back here for nested beans. A per-thread stack of beans in progress lets
 * a bean that recurs inside itself be written as a back-reference index. Getter/setter pairs are
 * cached per class in a static map.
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
import java.util.LinkedList;
import java.util.Map;

import org.springframework.beans.BeanWrapperImpl;

public class ExBean extends TransformerElement implements
		Format2Extern {
	private CounterUtil refCounter=new CounterUtil();
	/**
	 * Back-reference marker in the same length-prefixed form as a class name: length byte 1, then
	 * '#'. Parse then sees a one-character name starting with '#' and reads the index that
	 * follows.
	 */
	private static final byte[] refTag={1,'#'};
	/**
	 * End-of-properties marker, length 1 then '$'; parse leaves its property loop when a name
	 * starts with '$'.
	 */
	private static final byte[] endTag={1,'$'};
		
	public ExBean(){
		refCounter.setWidth(2);
	}
	public Object format(Object src, Map attributes)
			throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}
	
	/**
	 * Per-thread stack of beans whose encoding or decoding is in progress, outermost first. A
	 * bean's position here is its back-reference index, so format and parse must push and pop in
	 * the same order.
	 */
	private static ThreadLocal activeStack=new ThreadLocal(){
		protected Object initialValue(){
			return new LinkedList();
		}
	};
	
	private static Map propsCache=new ConcurrentReaderHashMap();


	public void format(Object o, OutputStream dst)
			throws TransformException {
		LinkedList stack=(LinkedList)activeStack.get();
		// The search compares identity, so an equal but distinct object is written in full. Only
		// ancestors still on the stack become references: a child pointing back to the root writes
		// '#' and index 0.
		int refId=identityIndexOf(stack,o);
		if(refId!=-1){
			try{
				dst.write(refTag);
				refCounter.format(dst,refId);
			}catch(Exception e){
				throw new TransformException(getClass().getName()
						+ ".format error: ", e);
			}
			return;
		}
		stack.addLast(o);
		try{
			// The class name is written as one length byte followed by its ISO-8859-1 bytes.
			byte [] digest = o.getClass().getName().getBytes(
			        "8859_1");
			dst.write(digest.length);
			dst.write(digest);
			Map props=(Map)propsCache.get(o.getClass());
			if(props==null){
				BeanWrapperImpl bw;
				bw = new BeanWrapperImpl(o);
				props=new HashMap();

				PropertyDescriptor[] pds = bw.getPropertyDescriptors();
				for (int i = 0; i < pds.length; i++) {
					String propertyName = pds[i].getName();
					Method reader = pds[i].getReadMethod();
					Method writer = pds[i].getWriteMethod();
					// Only read/write properties that check accepts are kept; all others are
					// neither written nor set on parse.
					if(writer==null||reader==null||!check(propertyName)){
						continue;
					}else{
						props.put(propertyName,new BeanProps(propertyName,reader,writer));
					}
				}
				propsCache.put(o.getClass(),props);
			}	
			
			// Properties come out in HashMap order, which works because parse looks each value up
			// by its name, not its position.
			for(Iterator iter=props.values().iterator();iter.hasNext();){
				BeanProps prop=(BeanProps)iter.next();
				prop.format((Format2Extern)getParent(),dst,o);
			}
			dst.write(endTag);
		}catch (Exception e) {
			throw new TransformException(getClass().getName()
					+ ".format error: ", e);
		}finally{
			// Popped in finally so a failure partway through leaves this thread's stack as it was.
			stack.removeLast();
		}
	}
	
	protected boolean check(String propertyName){
		return true;
	}

	private static int identityIndexOf(LinkedList stack,Object o){
		for(int i=stack.size()-1;i>=0;i--){
			if(stack.get(i)==o){
				return i;
			}
		}
		return -1;
	}
	
	public Object parse(Object src, Map attributes)
			throws TransformException {
		LinkedList stack=(LinkedList)activeStack.get();
		try {

			byte barray[] = new byte[((InputStream) src).read()];
			IOUtils.readFull((InputStream) src, barray);
			String key = new String(barray, "8859_1");
			// A '#' name is a back-reference: the index is read next, and the bean at that stack
			// position is returned, still partly filled if it is an ancestor.
			if(key.charAt(0)=='#'){
				return stack.get(refCounter.parse((InputStream)src));
			}
			else{
				// Needs a public no-argument constructor; the new bean is pushed before its
				// properties are read so nested references to it resolve.
				Object o=Class.forName(key).newInstance();
				stack.addLast(o);
				try{
					Map props=(Map)propsCache.get(o.getClass());
					if(props==null){
						BeanWrapperImpl bw;
						bw = new BeanWrapperImpl(o);
						props=new HashMap();		
						PropertyDescriptor[] pds = bw.getPropertyDescriptors();
						for (int i = 0; i < pds.length; i++) {
							String propertyName = pds[i].getName();
							Method reader = pds[i].getReadMethod();
							Method writer = pds[i].getWriteMethod();
							if(writer==null||reader==null||!check(propertyName)){
								continue;
							}else{
								props.put(propertyName,new BeanProps(propertyName,reader,writer));
							}
						}
						propsCache.put(o.getClass(),props);
					}	
					// Each pass reads a length-prefixed property name and has the parent decode
					// its value, until the end marker arrives.
					while(true){
						barray=new byte[((InputStream) src).read()];
						IOUtils.readFull((InputStream) src, barray);
						String propertyName=new String(barray,"8859_1");
						if(propertyName.charAt(0)=='$'){
							break;
						}
						Object val=((TransformerElement)getParent()).parse(src,attributes);
						((BeanProps)props.get(propertyName)).setProp(o,val);
					}
					return o;
				}finally{
					stack.removeLast();
				}
			}
		} catch (Exception ex) {
			throw new TransformException(getClass().getName()
					+ ".format error: ", ex);
		}
	}
	
	private class BeanProps{
		private Method reader,writer;
		private String name;
		private byte[] encodedName;
		
		BeanProps(String name,Method reader,Method writer)
			throws UnsupportedEncodingException{
			this.name=name;
			this.reader=reader;
			this.writer=writer;
			byte [] digest = name.getBytes(
	        "8859_1");
			// The length-prefixed name is built once, so each format writes it in a single call.
			encodedName=new byte [digest.length+1];
			encodedName[0]=(byte)digest.length;
			System.arraycopy(digest,0,encodedName,1,digest.length);
		}
		
		void format(Format2Extern formatter,OutputStream dst,Object target)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException,
				IOException, TransformException{
			// Null values are not written at all, so on parse that property keeps whatever the
			// no-argument constructor set.
			Object value=reader.invoke(target,null);
			if(value==null){
				return;
			}else{
				dst.write(encodedName);
				formatter.format(value,dst);
			}
		}
		
		void setProp(Object target,Object val)
			throws IllegalArgumentException,IllegalAccessException,InvocationTargetException{
			 writer.invoke(target,val);	
		}
	}

}
