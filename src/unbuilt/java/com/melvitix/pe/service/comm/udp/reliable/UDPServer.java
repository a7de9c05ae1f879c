/*
 * Receives messages from a JGroups channel on a dedicated thread and passes each non-empty one to
 * a handler, either directly or through an executor. The receive loop gets its channel from the
 * shared JChannelFactory and, when that channel is closed or not connected, closes and reopens it
 * through the factory before carrying on. Handlers read the payload through a UDPChannel and write
 * any reply into a per-message byte buffer.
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

/**
 * UDP server that receives messages from a JGroups channel and passes them
 * to a handler.
 *
 */
public class UDPServer implements Server {

	private String name;

	private Executor executor;

	private HandlerMapping handlerMapping;

	private Handler handler;

	protected Log log = LogFactory.getLog(this.getClass());

	private JChannelFactory channelFactory;

	private int receiveBufferLength = 1024;
	
	/**
	 * Sequence number for reply log lines, read and incremented only under this server's monitor.
	 */
	private long counter = 0;

	/**
	 * Starts the executor first, if one is set and not alive, so handed-off work can run; then
	 * launches the receive loop on a thread named after this server plus "-main" and returns
	 * without waiting for any message.
	 */
	public void start() {
		log.info("Starting UDP Server: " + getName());

		if (executor != null) {
			if (!executor.isAlive()) {
				executor.start();
			}
		}

		Runnable accepting = new Runnable() {
			public void run() {
			    Channel channel = channelFactory.getChannel();
				while (isAlive()) {
					try {
                        final byte[] buf = new byte[receiveBufferLength];

						// A timeout of 0 blocks until something arrives; anything that is not a
						// Message is only logged.
						final Object recvObject = channel.receive(0);
						if (recvObject instanceof Message ) {
							Message recv_msg = ((Message)recvObject);
							// A zero-length message carries no payload for a handler, so it is
							// skipped.
							if (recv_msg.getLength() == 0)
							{
								log.warn("receive object:"+recvObject);
								continue;
							}
							// A fixed handler takes priority; otherwise the mapping is looked up
							// by the sender address string, and a message with no handler is
							// dropped without a log entry.
							Handler handler = getHandler();
							if(handler == null){
								handler = handlerMapping.getHandler(recv_msg.getSrc().toString());	
							}
							if (handler != null)
								handle( channel,recv_msg, handler);
						} else
							log.warn("receive object:"+recvObject);

					} catch (InterruptedException e) {
						log.error(executor+" interupted error", e);
					}
					catch (ChannelNotConnectedException e) {
				// The local variable still refers to the failed instance, so after reopening, the
				// channel is fetched again from the factory.
				channelFactory.close();
				channelFactory.open();
				channel = channelFactory.getChannel();
						log.error("",e);
					}
					catch (ChannelClosedException e) {
				channelFactory.close();
				channelFactory.open();
				channel = channelFactory.getChannel();
						log.error("",e);
					}
					catch (TimeoutException e) {
						e.printStackTrace();
					}
				}
				channelFactory.close();
			}

		};
		Thread acceptingThread = new Thread(accepting, this.toString()
				+ "-main");
		acceptingThread.start();
		log.info("Started... " + this);
	}

	/**
	 * With no executor, the handler runs on the receive thread and further receives wait until it
	 * returns; otherwise the work is queued and the loop continues.
	 */
	private void handle(final Channel channel, final Message message, final Handler handler)
			throws InterruptedException {
			if (executor == null) {
				internalHandle(channel, message, handler);
			} else {
				executor.execute(new Runnable() {
					public void run() {
						internalHandle(channel, message, handler);
					}
				});
			}
	}

	/**
	 * Each message gets a fresh output buffer, so replies never mix. Exceptions from the handler
	 * are logged together with the message and not rethrown.
	 */
	private void internalHandle(Channel channel, Message message, Handler handler) {
	    com.melvitix.pe.service.comm.Channel udpChannel = null;
		try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            udpChannel = new UDPChannel(channel, message,bo);
            handler.handle(udpChannel);
            // Counts as a reply only when the handler wrote at least one byte; the reply is
            // addressed to the original sender.
            if(bo.size() > 0){
            	byte[] outBuffer = bo.toByteArray();
				Address srcAddress = message.getSrc();
     			Message sndMessage = new Message(srcAddress, null, outBuffer);
     			if(log.isDebugEnabled()){
     			  log.debug("send to client: "+srcAddress+" length:"+outBuffer.length);
     			}  
                long number;
                // internalHandle may run on executor threads at the same time, so the read and the
                // increment happen together under the lock.
                synchronized (this) {
                    number = counter++;
                }
                log.warn((number)+": send to client: "+srcAddress+" length:"+outBuffer.length );
            }
		} catch (Exception e) {
            log.error(message+" channel handle error.",e);
		}
	}

	public void restart() {

	}

	public void shutdown() {

	}

	/**
	 * Returns true, so the receive loop started in start() does not stop on its own.
	 */
	public boolean isAlive() {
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

	public void setHandlerMapping(HandlerMapping mapping) {
		this.handlerMapping = mapping;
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

    public void setChannelFactory(JChannelFactory factory) {
        this.channelFactory = factory;
    }
    
}
