/*
 * Runs the inherited handling over an RMIChannel for three request forms: byte array, String and
 * Map. Each call method wraps its argument in a new channel, runs handle, and casts the channel's
 * response back to the argument's type. The overrides branch on the request's type. A Map request
 * skips byte conversion and gets its Map response set directly. String and byte[] requests go to
 * the parent's readChannel and writeChannel, while readStream and writeStream convert them with
 * requestEncoding. A String request therefore gets a String response.
 */
package com.melvitix.pe.channel.stream.rmi;

import com.melvitix.pe.channel.stream.AbstractHandler;
import com.melvitix.pe.channel.stream.rmiservice.RMIServiceHandler;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.session.SessionManager;

import java.io.IOException;
import java.util.Map;

public class DefaultHandler extends AbstractHandler implements RMIServiceHandler {
	
	/**
	 * Charset used to encode a String request into bytes and to decode the output bytes back into
	 * a String response; an unknown name makes getBytes throw UnsupportedEncodingException.
	 */
	private String requestEncoding = "UTF-8";
	
	/**
	 * Put as MessageCode on a Map response that has none; while null, such responses go out with
	 * no MessageCode.
	 */
	private String successReturnCode;
	
	/**
	 * 设定渠道处理成功的返回码
	 * @param successReturnCode
	 */
	public void setSuccessReturnCode(String successReturnCode) {
		this.successReturnCode = successReturnCode;
	}
	
	protected Context createContext(String transactionId, Map request,
			String sessionId, SessionManager sessionManager, Channel channel) {

		return Util.createContext(transactionId, request, sessionId,
				sessionManager, channel);
	}
	
	/**
	 * 判断请求输入是否是java.util.Map对象，如果是，直接返回
	 * 否则，由下层处理
	 */
	protected Object readChannel(Channel channel) throws Exception {
		
		RMIChannel rmiChannel = (RMIChannel) channel;
		
		Object request = rmiChannel.getRequest();
		
		// Map requests are returned as they are, with no byte conversion; any other type is left
		// to the parent.
		if(request instanceof Map){
			
			return (Map) request;
		}
		
		return super.readChannel(channel);
	}
	
	protected void writeChannel(Channel channel, Object writeObject,
			Context context) throws Exception {

		RMIChannel rmiChannel = (RMIChannel) channel;

		Object request = rmiChannel.getRequest();

		if (request instanceof Map) {

			if (writeObject instanceof Map) {

				Map writeMap = (Map) writeObject;

				// Example: with successReturnCode "0000", a response {a=1} leaves as {a=1,
				// MessageCode=0000}, while one that already holds a MessageCode keeps it and loses
				// _ExceptionObject.
				if (writeMap.get("MessageCode") == null) {

					if (successReturnCode != null) {
						writeMap.put("MessageCode", successReturnCode);
					}
				} else {

					// 带返回码的响应中去掉_ExceptionObject
					writeMap.remove("_ExceptionObject");
				}
			}

			rmiChannel.setResponse(writeObject);
		} else {

			super.writeChannel(rmiChannel, writeObject, context);
		}
	}

	protected void writeChannelForException(Channel channel, Exception e, Map errorMap) throws Exception {

		RMIChannel rmiChannel = (RMIChannel) channel;

		Object request = rmiChannel.getRequest();

		if (request instanceof Map) {

			// 错误响应中去掉_ExceptionObject
			errorMap.remove("_ExceptionObject");
			
			// For a Map request the error map itself becomes the response instead of going through
			// the parent's error writing.
			rmiChannel.setResponse(errorMap);
		}  else {

			super.writeChannelForException(channel, e, errorMap);
		}
	}
	
	public void setRequestEncoding(String requestEncoding) {
		this.requestEncoding = requestEncoding;
	}
	
	protected byte[] readStream(Channel channel) throws Exception {
		
		RMIChannel rmiChannel = (RMIChannel) channel;
		
		byte[] requestBuffer;
		
		Object request = rmiChannel.getRequest();
		
		if (request instanceof String) {
			
			String requestString = (String) request;
			
			requestBuffer = requestString.getBytes(requestEncoding);
			
		}else if (request instanceof byte[]){
			
			requestBuffer = (byte[]) request;
		}else{
			
			// Any request that is neither String nor byte[] fails here with this message key.
			throw new Exception("pe.stream.rmi.invalid_request_type");
		}
		
		return requestBuffer;
	}
	
	protected void writeStream(Channel channel,byte[] outBuffer) throws IOException {
		
		RMIChannel rmiChannel = (RMIChannel) channel;
		
		Object request = rmiChannel.getRequest();
		
		if(request instanceof String){
			
			// Decoding with the same charset used in readStream keeps the response a String, which
			// call(String) casts to.
			rmiChannel.setResponse(new String(outBuffer,requestEncoding));
			
		}else if(request instanceof byte[]){
			
			rmiChannel.setResponse(outBuffer);
			
		}else{
			
			throw new PeRuntimeException("pe.stream.rmi.invalid_request_type");
		}
	}

	public byte[] call(byte[] request) throws Exception {

		// Each call builds a fresh channel, so no request or response state carries over between
		// calls.
		RMIChannel rmiChannel = new RMIChannel(request);

		handle(rmiChannel);

		return (byte[]) rmiChannel.getResponse();
	}

	public String call(String request) throws Exception {

		RMIChannel rmiChannel = new RMIChannel(request);

		handle(rmiChannel);

		return (String) rmiChannel.getResponse();
	}

	public Map call(Map request) throws Exception {

		RMIChannel rmiChannel = new RMIChannel(request);

		handle(rmiChannel);

		return (Map) rmiChannel.getResponse();
	}
}
