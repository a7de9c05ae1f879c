/*
 * Simulates a remote endpoint by answering each request with a canned response loaded from disk.
 * The request, either a Map or bytes parsed into one, supplies a transaction id under keyName; the
 * id picks an XML file read by the XML stream parser or else a raw byte file under path, once
 * checkFileName has confirmed the name stays inside the configured directory. Responses can be
 * cached per id, and with debug on each request and response is written beside the canned files as
 * .snd and .rcv dumps. Any failure is rethrown as a CommunicationException keyed
 * pe.service.fail_to_submit.
 */
package com.melvitix.pe.service.comm.transport;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.transform.Parser;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerFactory;
import com.melvitix.pe.transform.stream.xml.XmlStreamParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 加 parseName 配置项供 单独使用 Parser 或 TransformerFactory & parseName 解析报文
 * 
 */
public class SimTransport implements Transport {
    /**
     * Map key whose String value names the canned response.
     */
    private String keyName = "TransactionId";
    /**
     * Used as a plain prefix rather than a directory joined with a separator: with /data/sim/ and
     * id 42 the file is /data/sim/42, with /data/sim/resp_ it is /data/sim/resp_42.
     */
    private String path;
    private boolean debug = true;
    private Parser parser;

    private TransformerFactory transformerFactory;
    private String parseName;
    private XmlStreamParser xmlStreamParser;
    private String xmlPath;
    
    private Log log = LogFactory.getLog(getClass());
    
    
    public void setParseName(String parseName) {
		this.parseName = parseName;
	}
    
	/**
	 * With caching on, the first response loaded for an id is kept for the life of the instance
	 * and later requests for that id never reread the file.
	 */
	private boolean cache = true;
    private Map cachedBuffer = new HashMap();
    public Object submit(Object data) throws CommunicationException{
        Map map;
        String transactionId = null;
        try {
            if(data instanceof Map) {
                map = (Map)data;
                if (log.isDebugEnabled())
                	log.debug("input:"+map);
            } else {
                InputStream in = new ByteArrayInputStream((byte[])data);
                // A configured Parser takes precedence over the factory and parseName pair; with
                // neither set, the PeRuntimeException is caught below and wrapped like any other
                // failure.
                if(parser != null){
                    map = (Map)parser.parse(in, null);
                } else if( transformerFactory != null && parseName !=null ){
                    Transformer tf = transformerFactory.getTransformer(parseName);
                    map = (Map)tf.parse(in, null);
                } else {
                	throw new PeRuntimeException("pls_config_transformerFactory and parseName, or parser");
                }
                if(log.isDebugEnabled())
                	log.debug("input:"+map);
            }
            
            String id = (String)map.get(keyName);
            if (id != null) {
                // The id is checked before it is assigned to transactionId, so a rejected name
                // never becomes part of a dump file name and the finally block writes empty.snd
                // instead.
                checkFileName(path, id);
                if (xmlStreamParser != null)
                    checkFileName(xmlPath, id + ".xml");
            }
            // A request without the key leaves transactionId null, which skips the name check, and
            // the string concatenations below then put the text null into the file names.
            transactionId = id;
            if (log.isDebugEnabled())
            	log.debug("transactionId:"+transactionId);
            
            Object result;
            if(!cache){
                if(xmlStreamParser != null) { 
                    result = xmlStreamParser.parse(xmlPath+transactionId+".xml", null);
                    // This exception is itself caught by the outer handler and wrapped again under
                    // pe.service.fail_to_submit.
                    if(result == null)
                    	throw new CommunicationException("cannot_find_xml_for:"+xmlPath+transactionId+".xml");
                } else {
                    result = readFile(path+transactionId);
                }
                if(log.isDebugEnabled())
                	log.debug("output:"+result);
                if(transactionId!=null){
                    dump(path+transactionId+".rcv", result);
                }else{
                    dump(path+"empty.rcv", result);
                }
                return result;
            } else {
                // Holding the map lock through lookup and load makes concurrent requests for an
                // uncached id wait, so only one of them reads the file; a cache hit returns before
                // the .rcv dump, though the .snd dump in finally still runs.
                synchronized(cachedBuffer){
                    result = cachedBuffer.get(transactionId);
                    if(result!= null)
                        return result;
                    if(xmlStreamParser != null) { 
                        result = xmlStreamParser.parse(xmlPath+transactionId+".xml", null);
                        if(result == null)
                            throw new CommunicationException("cannot_find_xml_for:"+xmlPath+transactionId+".xml");
                    } else {
                        result = readFile(path+transactionId);
                    }
                    cachedBuffer.put(transactionId, result);
                    if(log.isDebugEnabled())
                    	log.debug("output:"+result);
                    if(transactionId!=null){
                        dump(path+transactionId+".rcv", result);
                    }else{
                        dump(path+"empty.rcv", result);
                    }
                    return result;
                }
            }
        }catch(Exception e) {
        	throw new CommunicationException("pe.service.fail_to_submit", e);
        }finally {
            if(transactionId!=null){
                dump(path+transactionId+".snd", data);
            }else{
                dump(path+"empty.snd", data);
            }
        }
    }
    
    /**
     * Finds the directory holding prefix by appending a placeholder character and taking the
     * canonical parent, then requires the canonical prefix plus name to start with it. For prefix
     * /data/sim/ the base is /data/sim/, so id 42 passes as /data/sim/42 while ../etc/x resolves
     * to /data/etc/x and is rejected. If no parent can be resolved, no check is made.
     */
    private void checkFileName(String prefix, String name) throws IOException {
        File base = new File(prefix + "_").getCanonicalFile().getParentFile();
        if (base == null)
            return;
        String basePath = base.getPath();
        // The trailing separator stops a sibling such as /data/simX from matching the base
        // /data/sim.
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        String target = new File(prefix + name).getCanonicalPath();
        if (!target.startsWith(basePath))
            throw new IOException("invalid file name: " + name);
    }

    /**
     * Sizes the buffer from available() and reads once, failing if that read does not fill it; an
     * empty file gives an empty array, since a zero-length read returns 0.
     */
    private byte[] readFile(String fileName)throws IOException{
        InputStream fin = new FileInputStream(fileName);
        try{
            byte result[] = new byte[fin.available()];
            int len = fin.read(result);
            if(len == -1 || len != result.length)
                throw new IOException(fileName+" is eof or not enough bytes("+result.length+")");
            return result;
        }finally{
            fin.close();
        }
    }

    /**
     * Writes only when debug is on; a Map is written as its toString text in UTF-8, anything else
     * must be a byte array. Errors are logged and not rethrown, so a dump never fails a submit.
     */
    public void dump(String fileName, Object data){
        if(debug)
            try{
                FileOutputStream fout = new FileOutputStream(fileName);
                try{
                    if(data instanceof Map){
                        fout.write(data.toString().getBytes("UTF-8"));
                    }else{
                        fout.write((byte[])data);
                    }
                }finally{
                    fout.close();
                }
            }catch(Exception e){
            	if(log.isErrorEnabled())
            		log.error(e.getMessage(), e);
            }
    }
    
    public String getKeyName() {
        return keyName;
    }
    public Parser getParser() {
        return parser;
    }
    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }
    public void setParser(Parser parser) {
        this.parser = parser;
    }
    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setCache(boolean cache) {
        this.cache = cache;
    }

	public void setTransformerFactory(TransformerFactory transformerFactory) {
		this.transformerFactory = transformerFactory;
	}

	public void setXmlStreamParser(XmlStreamParser xmlStreamParser) {
		this.xmlStreamParser = xmlStreamParser;
	}
	
	public void setXmlPath(String xmlPath) {
		this.xmlPath = xmlPath;
	}
}
