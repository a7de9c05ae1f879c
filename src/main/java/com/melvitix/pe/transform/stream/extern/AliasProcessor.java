/*
 * Serializes an object graph to a byte stream and reads it back. Writing puts a length-prefixed
 * alias naming the object's type, then hands the object to the child element registered under that
 * alias; reading reverses the lookup. Per-thread state ties the calls together. format numbers
 * each object other than Boolean, Character and Byte in the order it meets them, so a repeated
 * instance is written as a back-reference id. parse answers such references from a per-thread list
 * filled through register, and the outermost call in each direction clears that state when it
 * ends.
 */
package com.melvitix.pe.transform.stream.extern;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.User;
import com.melvitix.pe.transform.IOUtils;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.TransformerMapNode;
import com.melvitix.pe.util.config.FileProperties;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.multipart.MultipartFile;

public class AliasProcessor extends TransformerMapNode implements Format2Extern{	
	/**
	 * Maps each Class to its alias; setMapping fills it and format adds classes it has not seen,
	 * so setMapping must run before format.
	 */
	private Map aliasMap;
	private String mappingSource;
	/**
	 * Writes and reads back-reference ids as fixed three-byte big-endian numbers, the width set in
	 * the constructor.
	 */
	private CounterUtil refCounter=new CounterUtil();
	private CounterUtil spareCounter;
	private static Log log=LogFactory.getLog(AliasProcessor.class);
	
	public AliasProcessor(){
		refCounter.setWidth(3);
	}

	/**
	 * The returned index is the id that parse's reference branch later passes to get. A failing
	 * toString during debug logging is logged and swallowed, so registration still succeeds.
	 */
	public static int register(Object obj){
		List l=(List) registeredObjects.get();
		int id=l.size();

		l.add(obj);
		if(log.isDebugEnabled()){
			try{
				log.debug(id+": "+obj.getClass().getName()+" "+obj);
			}catch(Exception e){
				e.printStackTrace();
				log.error("check current class's toString(). cannot output debug information for:"+
						obj.getClass().getName());
			}
		}
		return id;		
	}

	/**
	 * Inserting at id shifts the old entry to id+1, and removing that entry restores the list size
	 * and keeps every other index unchanged.
	 */
	static void replaceRegister(int id,Object obj){
		List l=(List)registeredObjects.get();
		l.add(id,obj);
		l.remove(id+1);
		if(log.isDebugEnabled()){
			log.debug("Replace "+id+": "+obj.getClass().getName()+" "+obj); 
		}
	}
	private static final byte nullMarker[]={4, 110, 117, 108, 108};
	private static final byte refMarker[]={1,38};
	/**
	 * Buffers the whole encoding in memory and returns it as a byte array; attributes are ignored.
	 */
	public Object format(Object o,Map attributes) throws TransformException{
		ByteArrayOutputStream bos=new ByteArrayOutputStream();

		format(o,bos);
		return bos.toByteArray();
	}

	/**
	 * Keyed by identity rather than equals, so equal but distinct objects each get their own id.
	 */
	private static ThreadLocal identityRefs=new ThreadLocal(){
		protected Object initialValue(){
			return new IdentityHashMap();
		}		  
	};
	private static ThreadLocal registeredObjects=new ThreadLocal(){
		protected Object initialValue(){
			return new ArrayList();
		}
	};
	private static ThreadLocal nextRefId=new ThreadLocal(){
		protected Object initialValue(){
			return new Integer(0);
		}
	};
	public void format(Object o,OutputStream dst) throws TransformException{
		// A null is written as a fixed marker and takes no ref id.
		if(o==null){
			try{
				dst.write(nullMarker);
			}catch(Exception e){
				throw new TransformException(getClass().getName()+".format error: add alias",e);
			}
			return;
		}
		IdentityHashMap identityMap=null;
		Integer refId=null;

		Class oClass=o.getClass();
		//Java的基本类型不做循环引用判断
		if(oClass!=Boolean.class&&oClass!=Character.class&&oClass!=Byte.class){
			identityMap=
				(IdentityHashMap) identityRefs.get();
			Integer existRefId=(Integer)identityMap.get(o);
			// For a repeated instance, the marker is followed by its id; with width 3, the third
			// object seen, seen again, writes bytes 0, 0, 2.
			if(existRefId!=null){
				//only format ref flag 
				try{
					dst.write(refMarker);
					refCounter.format(dst,existRefId);
				}catch(Exception e){
					throw new TransformException(getClass().getName()+".format error: add alias",e);
				}
				return;
			}
			// The id is recorded before the child formats the object, so a cycle back to it from
			// inside its fields becomes a reference instead of endless recursion.
			refId=(Integer)nextRefId.get();
			identityMap.put(o,refId);
			if(log.isDebugEnabled()){
				log.debug("F"+refId+": "+o.getClass().getName());
			}
			nextRefId.set(new Integer(refId.intValue()+1));
		}

		try{
			String alias=(String)aliasMap.get(o.getClass());
			// The fallback checks run in order, so the Linked checks must stay ahead of Map, List
			// and Set, or a LinkedHashMap would get the plain Map alias.
			if(alias==null){
				if(o instanceof Context){
					alias="context";
				}else if(o instanceof ClientInfo){
					alias="clientinfo";
				}else if(o instanceof User){
					alias="USR";
				}else if(o instanceof MultipartFile){
					//上传文件时不需要处理此文件对象,直接输出null.
					try{
						dst.write(nullMarker);
						return;
					}catch(Exception e){
						throw new TransformException(getClass().getName()+".format error: add alias",e);
					}					
				}else if(o instanceof LinkedHashMap){
					alias="LKmp";
				}else if(o instanceof LinkedList){	
					alias="LKLIST";
				}else if(o instanceof LinkedHashSet){
					alias="LKSET";
				}else if(o instanceof Map){
					alias="Mp";
				}else if(o instanceof List){
					alias="LIST";
				}else if(o instanceof Set){
					alias="SET";
				}else if(o instanceof Calendar){
					alias="calendar";
				}else if(o instanceof Throwable){
					alias="throwable";
				}else{
					alias="X";
				}
				// With the alias cached, later instances of the same class skip the instanceof
				// chain.
				aliasMap.put(o.getClass(),alias);
				log.info("register, alias:"+alias+" class:"+o.getClass());
			}
			try{
				// The alias length is written as one byte via write(int), which keeps only the low
				// eight bits, so an alias must stay within 255 bytes to read back.
				byte[]digest = alias.getBytes("8859_1");
				dst.write(digest.length);
				dst.write(digest);
				((Format2Extern)getChild(alias)).format(o,dst);
			}catch(Exception e){
				throw new TransformException(getClass().getName()+".format error: add alias",e);
			}
		}finally{
			// the outermost call resets the reference table
			if(refId!=null&&refId.intValue()==0){
				nextRefId.set(new Integer(0));
				identityMap.clear();
			}
		}		
	}
	/**
	 * Reads a length byte and that many ISO-8859-1 bytes as the key. The key "null" returns null,
	 * and a key starting with '&' is followed by a ref id looked up in the registered list. Any
	 * other key names the child element that parses the rest.
	 */
	public Object parse(Object src,Map attributes) throws TransformException{
		try{
			int len=((InputStream ) src).read();
			byte barray[]=new byte[len];
			IOUtils.readFull((InputStream) src,barray);
			String key=new String(barray,"8859_1");

			if(key.equals("null")){
				return null;
			}
			List l=(List) registeredObjects.get();

			if(key.charAt(0)=='&'){
				int id=refCounter.parse((InputStream)src);
				if(log.isDebugEnabled()){
					log.debug("&"+ id+": "+l.get(id));
				}
				return l.get(id);
			}else{
				int originsize=l.size();
				try{
					return ((TransformerElement)getChild(key)).parse((InputStream)src,null);	
				}finally{
					// The list is empty on entry only at the outermost parse, so only that call
					// clears it after the whole graph is read.
					if(originsize==0){
						l.clear();
					}
				}				
			}
		}catch(Exception e){
			throw new TransformException(getClass().getName()+".parse error: "+getName(),e);
		}
	}

	/**
	 * Keys in the properties file are class names and values are aliases; a name that does not
	 * load aborts with PeRuntimeException.
	 */
	public void setMapping(String mappingFileName){
		FileProperties mapping=new FileProperties(mappingFileName);
		aliasMap=new ConcurrentReaderHashMap(mapping.size());
		Set keySet=mapping.keySet();
		for(Iterator iter=keySet.iterator();iter.hasNext();){
			try{
				String cName=(String)iter.next();
				Class clazz=Class.forName(cName);
				aliasMap.put(clazz,mapping.get(cName));
			}catch(ClassNotFoundException e){
				throw new PeRuntimeException("",e);
			}
		}	
	}
}
