/*
 * Publishes a byte array to the whole JGroups group through the factory's shared channel and
 * returns no reply. submit is synchronized, so one send runs at a time per transport. If the
 * channel is not connected or closed, it is rebuilt and the send is retried once before
 * CommunicationException is thrown.
 */
package com.melvitix.pe.service.comm.udp.reliable;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;

import java.net.SocketException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgroups.Channel;
import org.jgroups.ChannelClosedException;
import org.jgroups.ChannelNotConnectedException;
import org.jgroups.Message;

public class UDPTransport implements Transport {
	protected Log log = LogFactory.getLog(this.getClass());

	private JChannelFactory channelFactory;

	public UDPTransport() throws SocketException {
	}

	/*
	 * 发送请求数据到服务器端
	 * @see com.melvitix.pe.service.comm.Transport#submit(java.lang.Object)
	 */
	public synchronized Object submit(Object request) throws CommunicationException {
		byte[] req = (byte[]) request;
		// after a channel failure the channel is reopened and the send is retried once
		boolean retry = false;
		Exception exception = null;
		do{
			try{
				Channel channel = channelFactory.getChannel();
				// A null destination addresses every member of the group.
				Message msg = new Message(null,null,req);
				channel.send(msg);
				// No reply is awaited; submit returns null on success.
				return null;
			} catch (ChannelNotConnectedException e) {
				log.error("ChannelNotConnected", e);
				channelFactory.close();
				channelFactory.open();
				// Toggling gives exactly one retry: the first failure sets retry true and loops,
				// and a second failure sets it false so the loop ends and the last exception is
				// thrown.
				retry = !retry;
				exception = e;
			} catch (ChannelClosedException e) {
				log.error("ChannelClosedException", e);
				channelFactory.close();
				channelFactory.open();
				retry = !retry;
				exception = e;
			}
		}while(retry);
		throw new CommunicationException("Channel failed", exception);
	}
	
	public void setChannelFactory(JChannelFactory channelFactory) {
		this.channelFactory = channelFactory;
	}
}
