/*
 * Wraps one named MQ queue for a Spring bean, giving put and get of byte payloads or whole
 * MQMessage objects. Each thread opens the queue lazily through open(), which asks the
 * QueueManager for that thread's connection, and keeps the handle until close() runs on the same
 * thread. The open options are fixed once in afterPropertiesSet, either from an explicit option or
 * from the queueType string. Every receive and send path goes through open(), so callers should
 * end each unit of work with close() on the same thread.
 */
package com.melvitix.pe.service.comm.mq;

import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.core.PeRuntimeException;
import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;

import java.io.EOFException;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class Queue implements InitializingBean{
	
	
	private String queueName;
	private QueueManager queueManager;
	/**
	 * Holds this thread's open MQQueue, so threads never share a handle and each must close its
	 * own.
	 */
	private ThreadLocal  openQueue = new ThreadLocal();
	/**
	 * -1 means "not set", and afterPropertiesSet then derives a value from queueType; any other
	 * value is used as it stands.
	 */
	private int openOptions = -1;
	private String queueType;
	private Log log = LogFactory.getLog(getClass());
	
	public static final String QUEUETYPE_SEND = "send";
	
	public static final String QUEUETYPE_RECEIVE = "receive";
	
	public static final String QUEUETYPE_BOTH = "both";
	
	public String toString(){
		return new StringBuffer("Queue:").append(queueName).toString();
	}
	
	/**
	 * Reuses the handle already opened on this thread; otherwise opens the queue through this
	 * thread's queue manager connection and remembers it.
	 */
	public MQQueue open() throws MQException{
		MQQueue q = (MQQueue)openQueue.get();
		if(q == null){
			q = queueManager.getQueueManager().accessQueue(queueName, openOptions);
			openQueue.set(q);
		}
		return q;
	}
	
	/**
	 * Clears the slot before closing, so even if close fails the next open() on this thread opens
	 * a fresh handle; the failure is only logged.
	 */
	public void close(){
		MQQueue q = (MQQueue)openQueue.get();
		if(q != null){
			openQueue.set(null);
			try{
				q.close();
			}catch(MQException ex){
				log.error(new StringBuffer("close:").append(ex).toString());
			}
		}
	}
	
	public byte[] receive(String messageId) throws Exception{
		// -1 is the MQ value for waiting without a limit.
		return receive(messageId, -1);
	}
	
	public byte[] receive(String messageId, int waitInterval) throws Exception{
		if(messageId == null)
			return receive((byte[])null, waitInterval);
		else
			return receive(messageId.getBytes(), waitInterval);
	}
	
	public byte[] receive(byte[] messageId, int waitInterval) throws Exception{
		try {
			MQGetMessageOptions getOptions = new MQGetMessageOptions();
			// WAIT makes get block for up to waitInterval milliseconds instead of failing at once
			// on an empty queue.
			getOptions.options = getOptions.options | MQC.MQGMO_WAIT | MQC.MQGMO_FAIL_IF_QUIESCING;
			getOptions.waitInterval = waitInterval ;
			MQMessage inquiryMessage = new MQMessage();
			// MQMI_NONE matches any message; a concrete id, under the default match options,
			// selects only the message with that id.
			if(messageId == null){
				inquiryMessage.messageId = MQC.MQMI_NONE;
			}
			else
				inquiryMessage.messageId = messageId;
			if (log.isDebugEnabled()) {
				StringBuffer sb = new StringBuffer(toString());
				sb.append(" receive message: ");
				sb.append(" messageId:").append((messageId == null)?"NULL":Hex2Byte.byte2Hex(messageId));
				log.debug(sb);
			}
 			MQQueue queue = open();
			queue.get(inquiryMessage, getOptions);
			if (log.isDebugEnabled()) {
				StringBuffer sb = new StringBuffer(toString());
				sb.append(" get message: ");
				sb.append(" messageLength:").append(inquiryMessage.getMessageLength());
				log.debug(sb);
			}
 			// The buffer is sized from the received message length and filled in one readFully, so
 			// the whole body is returned; an empty message gives a zero-length array.
 			byte[] data = new byte[inquiryMessage.getMessageLength()];
			inquiryMessage.readFully(data);
			return data;
		} catch (MQException me) {
			// A timeout is told apart only in the log; both cases rethrow the same MQException to
			// the caller.
			if(me.reasonCode == MQC.MQRC_NO_MSG_AVAILABLE) 
				log.error("receive timeout",me);
			else
				log.error("receive fail:",me);
			throw me;
		} catch (EOFException ex){
			log.error("receive fail:",ex);
			throw ex;
		} catch (IOException ex){
			log.error("receive fail:",ex);
			throw ex;
		}
	}
	
	/**
	 * Takes the next message of any id and returns it unread, leaving the body and headers to the
	 * caller.
	 */
	public MQMessage receive(int waitInterval) throws Exception{
		try {
			MQGetMessageOptions getOptions = new MQGetMessageOptions();
			getOptions.options = getOptions.options | MQC.MQGMO_WAIT | MQC.MQGMO_FAIL_IF_QUIESCING;
			getOptions.waitInterval = waitInterval ;
			MQMessage inquiryMessage = new MQMessage();
			inquiryMessage.messageId = MQC.MQMI_NONE;
			MQQueue queue = open();
			queue.get(inquiryMessage, getOptions);
			if (log.isDebugEnabled()) {
				StringBuffer sb = new StringBuffer(toString());
				sb.append(" get message: ");
				sb.append(" messageLength:").append(inquiryMessage.getMessageLength());
				log.debug(sb);
			}
			return inquiryMessage;
		} catch (MQException me) {
			if(me.reasonCode == MQC.MQRC_NO_MSG_AVAILABLE) 
				log.error("receive timeout",me);
			else
				log.error("receive fail:",me);
			throw me;
		} 
	}
	
	
	public MQMessage send(String messageId, byte[] data) throws Exception{
		// A null format and -1 characterSet leave the MQMessage defaults in place.
		return send(messageId, data, null, -1);
	}
	
	public MQMessage send(String messageId, byte[] data,String format,int characterSet) throws Exception{
		if(messageId == null)
			return send((byte[])null, data, format, characterSet);
		else
			return send(messageId.getBytes(), data, format, characterSet);
	}
	
	public MQMessage send(byte[] messageId, byte[] data) throws Exception{
		return send(messageId, data,null,-1);
	}
	
	public MQMessage send(byte[] messageId, byte[] data,String format,int characterSet) throws Exception{
		try{
			MQMessage inquiryMessage = new MQMessage();
			if(format != null)
				inquiryMessage.format = format;
			// -1 is the marker for "keep the default", so -1 itself can never be set as a
			// character set.
			if(characterSet != -1)
				inquiryMessage.characterSet = characterSet;
			// With MQMI_NONE the queue manager generates a unique id on put, which the returned
			// message then carries.
			if(messageId == null){
				inquiryMessage.messageId = MQC.MQMI_NONE;
			}
			else
				inquiryMessage.messageId = messageId;
			inquiryMessage.write(data);
			send(inquiryMessage);
			// The returned message lets callers read the id actually used, for example to match a
			// reply.
			return inquiryMessage;
		}
		catch(IOException ex){
			log.error(ex);
			throw ex;
		}catch (MQException me) {
			log.error("send fail:",me);
			throw me;
		}
	}
	
	/**
	 * Puts a prebuilt message with default put options; the id is logged as hex only when debug is
	 * on.
	 */
	public void send(MQMessage inquiryMessage) throws Exception{
		if(log.isDebugEnabled()){
			StringBuffer sb = new StringBuffer(toString());
			sb.append(" send message: ");
			sb.append(" messageId:").append((inquiryMessage.messageId == null)?"NULL":Hex2Byte.byte2Hex(inquiryMessage.messageId));
			log.debug(sb);
		}
		try {
			MQPutMessageOptions pmo = new MQPutMessageOptions();
			MQQueue queue = open();
			queue.put(inquiryMessage, pmo);
		}catch (MQException me) {
			log.error("send fail:",me);
			throw me;
		}
	}
	
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
	
	public void setQueueManager(QueueManager queueManager) throws MQException {
		this.queueManager = queueManager;
	}
	/**
	 * Fixes the open options before first use; an explicit option wins, otherwise "send" gives
	 * OUTPUT, "receive" gives INPUT_AS_Q_DEF and "both" ORs the two; with neither set, or an
	 * unknown type, startup fails.
	 */
	public void afterPropertiesSet() throws Exception {
		if(this.openOptions != -1){
			log.info("get queue using option property");
		}else{
			if(this.queueType != null){
				log.info("get queue using queueType property");
				if(queueType.equals(QUEUETYPE_SEND)){
					openOptions = MQC.MQOO_OUTPUT;
				}else if(queueType.equals(QUEUETYPE_RECEIVE)){
					openOptions = MQC.MQOO_INPUT_AS_Q_DEF;
				}else if(queueType.equals(QUEUETYPE_BOTH)){
					openOptions =  MQC.MQOO_INPUT_AS_Q_DEF | MQC.MQOO_OUTPUT;
				}else{
					throw new PeRuntimeException("invalid_queueType");
				}
			}else{
				throw new PeRuntimeException("set_queueType_or_option");
			}
		}
	}

	/**
	 * Any value other than -1 makes afterPropertiesSet ignore queueType.
	 */
	public void setOption(int option) {
		this.openOptions = option;
	}

	public void setQueueType(String string) {
		queueType = string;
	}

	public QueueManager getQueueManager() {
		return queueManager;
	}
}
