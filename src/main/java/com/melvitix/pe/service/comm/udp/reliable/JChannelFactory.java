/*
 * Lazily creates and connects one JGroups channel to a named group, and hands that same instance
 * to every caller until close() discards it. open(), getChannel() and close() synchronize on the
 * factory, so concurrent callers share one channel. Servers and transports recover from a failed
 * channel by calling close() then open().
 */
package com.melvitix.pe.service.comm.udp.reliable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgroups.Channel;
import org.jgroups.ChannelException;
import org.jgroups.JChannel;

public class JChannelFactory {
	protected Log log = LogFactory.getLog(this.getClass());

	/**
	 * Protocol stack definition passed unchanged to the JChannel constructor.
	 */
	private String props = "UDP:PING:FD:STABLE:NAKACK:UNICAST:FRAG:FLUSH:GMS:VIEW_ENFORCER:STATE_TRANSFER:QUEUE";

	private String groupName = "csiigroup";

	private Channel channel;

	public synchronized void open() {
		try {
			if (channel == null) {
				channel = new JChannel(props);
				// LOCAL false stops this member from receiving the messages it sends itself.
				channel.setOpt(Channel.LOCAL, Boolean.FALSE);
				channel.setOpt(Channel.AUTO_RECONNECT, Boolean.TRUE);
				channel.connect(groupName);
			}
		} catch (ChannelException e) {
			log.error("Could not connect channel to group " + groupName, e);
		}
	}

	public synchronized Channel getChannel() {
		if (channel == null) {
			open();
		}
		return channel;
	}

	public synchronized void close() {
		// The field is cleared before disconnecting so the next open() builds a new channel.
		Channel c = channel;
		channel = null;
		if (c != null) {
			c.disconnect();
			c.close();
		}
	}

	public String getProps() {
		return props;
	}

	public void setProps(String props) {
		this.props = props;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

}
