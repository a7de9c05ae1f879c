package com.melvitix.pe.channel.stream;

import com.melvitix.pe.service.comm.Channel;

import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A packet equal to the configured ping message is a ping; it is answered with the configured
 * reply on the channel and goes no further.
 */
public class SimplePingHandler implements PingHandler {

	private static final Log log = LogFactory.getLog(SimplePingHandler.class);

	private byte[] ping;

	private byte[] reply;

	public boolean isPing(byte[] buffer) {
		return ping != null && Arrays.equals(ping, buffer);
	}

	public void handlePing(Channel channel, byte[] buffer) {
		try {
			OutputStream out = channel.getOutputStream();
			out.write(reply);
			out.flush();
		} catch (Exception e) {
			log.error("ping reply failed", e);
		}
	}

	public void setPing(String ping) {
		this.ping = ping.getBytes();
	}

	public void setReply(String reply) {
		this.reply = reply.getBytes();
	}
}
