/*
 * Wraps another transport in a configurable conversion pipeline: an optional head formatter
 * reshapes the request map, the formatName transformer turns it into a payload, and an optional
 * stream formatter post-processes that payload. After the send, the response passes through the
 * getResult hook, an optional stream parser, the parseName transformer and an optional after
 * parser. An optional throttle policy gates each call, listeners see each payload and response
 * under a per-instance sequence number, and a per-thread stack exposes the current request map to
 * code running during the call.
 */
package com.melvitix.pe.service.comm.transport;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.ThrottlePolicy;
import com.melvitix.pe.service.comm.TrafficListener;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.transform.Formatter;
import com.melvitix.pe.transform.Parser;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerFactoryInterface;
import com.melvitix.pe.validation.ThrottleRejectException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a transport which can convert incoming payloads to outgoing payload
 * and convert incoming bytes to outgoing response.
 * 
 */
public class TransformTransportX implements Transport {
	private static final Log logger = LogFactory.getLog(TransformTransportX.class);
	private TransformerFactoryInterface transformerFactory;
	private String formatName = "FormatOutbound";
	private String parseName = "ParseOutbound";
	protected Transport transport;
	
	private ThrottlePolicy throttlePolicy;
	    

	public void setThrottlePolicy(ThrottlePolicy throttlePolicy) {
        this.throttlePolicy = throttlePolicy;
    }

    private Formatter headFormatter;
	private Formatter streamFormatter;
	private Parser streamParser;
	private Parser afterParser;

	private long globalCounter = 0;
	private List trafficListeners;

	/**
	 * Each thread gets its own list, used as a stack, so nested submits on one thread each see
	 * their own request through getInputData and see the outer request again once the inner call
	 * pops.
	 */
	private static ThreadLocal inputDataListThreadLocal = new ThreadLocal() {
		protected Object initialValue() {
			return new ArrayList();
		}
	};

	/**
	 * Returns the most recently pushed map, or null when nothing is pushed on this thread.
	 */
	public static Map getInputData() {
		List list = (List) inputDataListThreadLocal.get();
		int size = list.size();
		return size == 0 ? null : (Map)list.get(size - 1);
	}

	public static void setInputData(Map inputData) {
		List list = (List) inputDataListThreadLocal.get();
		list.add(inputData);
	}

	public static void unsetInputData() {
		List list = (List) inputDataListThreadLocal.get();
		if(list.size() > 0)
			list.remove(list.size()-1);
	}

	

	public Object submit(Object input) throws CommunicationException {
	    if(throttlePolicy != null){
	        // A non-null id is a granted slot, released in finally so failed calls give it back; a
	        // null id rejects the call without submitting anything.
	        Object id = throttlePolicy.acquire(input,0);
	        if(id != null){
	            try{
	                return submitInner(input);
	            }finally{
	                throttlePolicy.free(id);
	            }
	        }else{
	            ThrottleRejectException tex = new ThrottleRejectException("max_request_count");
	            throw tex;
	        }
	    }else{
	        return submitInner(input);
	    }
	}
	
	private Object submitInner(Object input) throws CommunicationException {
        // The original request map is pushed before the head formatter runs, so getInputData keeps
        // returning it even after input is replaced below; the pop in finally keeps the stack
        // balanced on every exit path.
        setInputData((Map) input);
        try {
            Transformer formater = transformerFactory.getTransformer(formatName);

            if (headFormatter != null)
                input = headFormatter.format(input, (Map) input);

            Object toSend = formater.format(input, (Map) input);

            if (streamFormatter != null)
                toSend = streamFormatter.format(toSend, (Map) input);
            long counter;
            // The counter starts at 0 and is taken under the instance lock, so concurrent calls
            // get distinct numbers that tie each onSend to its onRcv.
            synchronized (this) {
                counter = globalCounter++;
            }
            if (trafficListeners != null) {
                for (Iterator it = trafficListeners.iterator(); it.hasNext();) {
                    TrafficListener tl = (TrafficListener) it.next();
                    tl.onSend(counter, toSend, input, formatName);
                }
            }

            Object result = transport.submit(toSend);

            if (trafficListeners != null) {
                for (Iterator it = trafficListeners.iterator(); it.hasNext();) {
                    TrafficListener tl = (TrafficListener) it.next();
                    tl.onRcv(counter, result, input, parseName);
                }
            }

            // transport返回对象处理转换
            result = getResult(result);

            if (streamParser != null) {
                result = streamParser.parse(result, (Map) input);
            }

            // After getResult and the optional stream parser, the response must be a byte array
            // for the parse transformer to read it.
            InputStream in = new ByteArrayInputStream((byte[]) result);

            Transformer parser = transformerFactory.getTransformer(parseName);

            Object object = parser.parse(in, (Map) input);

            if (afterParser != null) {
                object = afterParser.parse(object, (Map) input);
            }
            return object;
        } catch (TransformException e) {
            throw new CommunicationException(e.getMessageKey(), e);
        } finally {
            unsetInputData();
        }
    }

	// transport 返回结果处理转换
	protected Object getResult(Object object) throws CommunicationException {
		return object;
	}

	public void setTransformerFactory(TransformerFactoryInterface transformerFactory) {
		this.transformerFactory = transformerFactory;
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	public void setFormatName(String formatName) {
		this.formatName = formatName;
	}

	public void setParseName(String parseName) {
		this.parseName = parseName;
	}

	public void setHeadFormatter(Formatter formatter) {
		headFormatter = formatter;
	}

	public void setStreamFormatter(Formatter formatter) {
		streamFormatter = formatter;
	}

	public void setStreamParser(Parser parser) {
		streamParser = parser;
	}

	public void setAfterParser(Parser parser) {
		afterParser = parser;
	}

	public void setTrafficListeners(List trafficListeners) {
		this.trafficListeners = trafficListeners;
	}

}
