/*
 * Carries request and reply Message objects over MQ using a send queue and a receive queue. submit
 * puts the request, then waits on the receive queue for a reply with the request's message id,
 * which may be the id MQ generated on put. Every public entry closes the queues it used and
 * disconnects the queue manager in a finally block, so each call opens fresh handles and
 * connections for the current thread.
 */
package com.melvitix.pe.service.comm.mq;

import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.ibm.mq.MQMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleTransport implements Transport{
	private Queue sendQueue;
	private Queue receiveQueue;
	/**
	 * Passed straight to the get as its wait interval; -1 waits without a limit.
	 */
	private int timeWaitInterval = -1;
	/**
	 * When true and the request has no id, the MQ-assigned id is copied back onto the message for
	 * the reply lookup.
	 */
	private boolean usingSystemMessageId = true;
	private Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * Only Message is accepted; any other type fails with a runtime exception before anything is
	 * sent.
	 */
	public Object submit(Object obj) throws CommunicationException{
		if(!(obj instanceof Message))
			throw new PeRuntimeException("invalie_data_type");
			
		Message msg = (Message)obj;
		
		try{
			sendInner(msg);
			
			// Reads the id after sendInner, so it may be the id MQ just generated rather than the
			// caller's.
			return receiveInner(msg.getMessageId());
		}finally{
			// Both queues are closed, but only the send queue's manager is disconnected here.
			if(receiveQueue != null){
				receiveQueue.close();
			}
			if(sendQueue != null){
				sendQueue.close();
				sendQueue.getQueueManager().close();
			}
		}
	}
	
	public void send(Message msg) throws CommunicationException {
		try{
			sendInner(msg);
		}
		finally{
			if(sendQueue != null){
				sendQueue.close();
				sendQueue.getQueueManager().close();
			}
		}	
	}
	
	protected void sendInner(Message msg) throws CommunicationException{
		byte[] messageId = msg.getMessageId();
		byte[] data = msg.getData();
		
		if(sendQueue != null){ 
			try {
				// Send failures of any kind reach the caller as CommunicationException
				// "fail_to_send".
				MQMessage result = sendQueue.send(messageId, data,msg.getFormat(),msg.getCharacterSet());
				// keep the id assigned by MQ so the reply can be matched
				if(usingSystemMessageId && messageId == null){
					msg.setMessageId(result.messageId);
					if (log.isDebugEnabled()) {
						log.debug(new StringBuffer("using messageId:")
							.append(Hex2Byte.byte2Hex(msg.getMessageId()))
							.append(" to receive").toString());
					}
				}
			}catch (Exception e) {
				throw new CommunicationException("fail_to_send",e);
			}
		}
		else
			throw new CommunicationException("sendQueue_is_null");
			
	}
	
	/**
	 * Receives one reply with the given id, or any message if the id is null, then closes the
	 * receive queue and disconnects its manager.
	 */
	public Message receive(byte[] messageId) throws CommunicationException{
		try{
			return receiveInner(messageId);
		}finally{
			if(receiveQueue != null){
				receiveQueue.close();
				receiveQueue.getQueueManager().close();
			}
		}	
	}
	
	protected Message receiveInner(byte[] messageId) throws CommunicationException{
		if(receiveQueue != null){
			try {
				// The returned Message carries the requested id, not one read from the received MQ
				// message.
				Message result = new Message(messageId, receiveQueue.receive(messageId, timeWaitInterval));
				return result;
			} catch (Exception e) {
				throw new CommunicationException("fail_to_receive",e);
			}
		}else{
			throw new CommunicationException("receiveQueue_is_null");
		}
	}

	public void setReceiveQueue(Queue receiveQueue) {
		this.receiveQueue = receiveQueue;
	}

	public void setSendQueue(Queue sendQueue) {
		this.sendQueue = sendQueue;
	}

	public void setTimeWaitInterval(int timeWaitInterval) {
		this.timeWaitInterval = timeWaitInterval;
	}

	public Queue getReceiveQueue() {
		return receiveQueue;
	}

	public Queue getSendQueue() {
		return sendQueue;
	}
	
	public void setUsingSystemMessageId(boolean usingSystemMessageId) {
		this.usingSystemMessageId = usingSystemMessageId;
	}
}
