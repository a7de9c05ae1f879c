/*
 * Sends byte arrays to the group through the channel held by the shared factory. When that channel
 * is closed or not connected, it reopens it and retries once.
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

/**
 * UDP transport.
 *
 */
public class UDPTransport implements Transport {

	protected Log log = LogFactory.getLog(this.getClass());

	private JChannelFactory channelFactory;


	public UDPTransport() throws SocketException{
       //nothing to do.
    }


	/**
	 * retry flips from false to true on the first failure, so the loop runs again. A second
	 * failure flips it back to false, ending the loop and throwing with the last exception as
	 * cause.
	 */
	public synchronized Object submit(Object data) throws CommunicationException {
		// retried once after the channel has been reopened
		boolean retry = false;
		Exception save_e = null;
		do {
			try {
			    Channel channel = channelFactory.getChannel();
                    // data must be a byte[]; anything else raises ClassCastException, not
                    // CommunicationException.
                    final byte[] outBuffer = (byte[]) data;
					// A null destination addresses the message to every group member.
					Message sndMessage = new Message(null, null, outBuffer);
					channel.send(sndMessage);
				// commit success, return
				return null;
			} catch (ChannelNotConnectedException e) {
				log.error("ChannelNotConnected", e);
				channelFactory.close();
				channelFactory.open();
				retry = !retry;
				save_e = e;
			} catch (ChannelClosedException e){
				log.error("ChannelClosedException", e);
				channelFactory.close();
				channelFactory.open();
				retry = !retry;
				save_e = e;
			}
		} while (retry);
		throw new CommunicationException("Channel failed", save_e);
	}

    public void setChannelFactory(JChannelFactory factory) {
        this.channelFactory = factory;
    }
}
