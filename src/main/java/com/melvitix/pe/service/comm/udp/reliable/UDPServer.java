/*
 * Receives messages from a shared JGroups channel on a background thread and passes each non-empty
 * message to a handler, inline or through an optional executor. The handler is the fixed one if
 * set, otherwise one looked up by the sender address text. When the channel reports not connected
 * or closed, the factory's channel is replaced and the loop continues with the new one. Handler
 * output is counted and logged per message.
 */
package com.melvitix.pe.service.comm.udp.reliable;

import com.melvitix.pe.service.comm.Handler;
import com.melvitix.pe.service.comm.HandlerMapping;
import com.melvitix.pe.service.comm.Server;
import com.melvitix.pe.service.executor.Executor;

import java.io.ByteArrayOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgroups.Address;
import org.jgroups.Channel;
import org.jgroups.ChannelClosedException;
import org.jgroups.ChannelNotConnectedException;
import org.jgroups.Message;
import org.jgroups.TimeoutException;

public class UDPServer implements Server {
	private String name;

	private Executor executor;

	private HandlerMapping handlerMapping;
	
	private Handler handler;
	
	protected Log log = LogFactory.getLog(this.getClass());

	private JChannelFactory channelFactory;
	
	private int receiveBufferLength = 1024;

	public void start() {
		log.info("Starting UDP Server: " + getName());
		
		if (executor != null && !executor.isAlive())
			executor.start();

		Runnable main = new Runnable() {
			public void run() {
				Channel c = channelFactory.getChannel(); 
				while(isAlive()){
					try {
						byte[] temp = new byte[receiveBufferLength];
						// Timeout 0 blocks until something arrives.
						Object rcv = c.receive(0);
						// The channel can also deliver objects other than messages, such as
						// membership views; those are only logged.
						if (rcv instanceof Message){
							Message msg = (Message)rcv;
							// Empty messages are skipped before any handler lookup.
							if (msg.getLength() == 0){
								log.warn("receive object:" + rcv);
								continue;
							}
							// The handler is chosen per message, as in the plain UDP server.
							Handler handler  = getHandler();
							if (handler == null)
								handler = handlerMapping.getHandler(msg.getSrc().toString());
							if (handler != null)
								dispatch(c, msg, handler);
						}else{
							log.warn("receive object:" + rcv);
						}
					} catch (InterruptedException e) {
						log.error(executor + " interupted error", e);
					} catch (ChannelNotConnectedException e){
						// A lost or closed channel is replaced in the factory, and the loop
						// carries on with the new one.
						channelFactory.close();
						channelFactory.open();
						c = channelFactory.getChannel();
						log.error("", e);
					} catch (ChannelClosedException e){
						channelFactory.close();
						channelFactory.open();
						c = channelFactory.getChannel();
						log.error("", e);
					} catch (TimeoutException e) {
						e.printStackTrace();
					}
				}
				channelFactory.close();
			}
		};

		Thread mainlooop = new Thread(main, toString() + "-main");
		mainlooop.start();
	
		log.info("Started... " + this);
	}

	/**
	 * Without an executor, handling runs on the receive thread and delays the next receive.
	 */
	private void dispatch(final Channel c, final Message msg, final Handler handler) throws InterruptedException {
		if (executor == null) {
			respond(c, msg, handler);
		} else {
			Runnable r = new Runnable() {
				public void run() {
					respond(c, msg, handler);
				}
			};
			executor.execute(r);
		}
	}
	
	/**
	 * Numbers each response logged by respond.
	 */
	private long sentCount = 0L;

	private void respond(Channel c, Message msg, Handler handler) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			UDPChannel channel = new UDPChannel(c, msg, bos);
			handler.handle(channel);
	        // Nothing is counted or logged when the handler writes no bytes.
	        if (bos.size() > 0){
	            byte[] data = bos.toByteArray();
	            Address src = msg.getSrc();
	            @SuppressWarnings("unused")
				Message reply = new Message(src, null, data);
	            
				if (log.isDebugEnabled())
					log.debug("send to client: " + src + " length:" + data.length);
				long number;
				// Locked because, with an executor, several threads can run respond at once and
				// each must take a distinct number.
				synchronized (this) {
					number = sentCount++;
				}
				log.warn(number + ": send to client: " + src + " length:" + data.length);
	        }
		} catch (Exception e) {
			log.error(msg + " channel handle error.", e);
		} 
	}

	public void restart() {
		
	}
	
	public void shutdown(){
	}
	
	public boolean isAlive(){
		return true;
	}
	
	public static void main(String[] args) {
	}

	public Executor getExecutor() {
		return executor;
	}

	public HandlerMapping getHandlerMapping() {
		return handlerMapping;
	}

	public String getName() {
		return name;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public void setHandlerMapping(HandlerMapping handlerMapping) {
		this.handlerMapping = handlerMapping;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getReceiveBufferLength() {
		return receiveBufferLength;
	}

	public void setReceiveBufferLength(int receiveBufferLength) {
		this.receiveBufferLength = receiveBufferLength;
	}
	
	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setChannelFactory(JChannelFactory channelFactory) {
		this.channelFactory = channelFactory;
	}
	
}
