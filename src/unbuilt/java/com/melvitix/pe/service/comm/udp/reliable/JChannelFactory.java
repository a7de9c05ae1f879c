package com.melvitix.pe.service.comm.udp.reliable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgroups.Channel;
import org.jgroups.ChannelException;
import org.jgroups.JChannel;

/**
 * <code>JChannelFactory</code> is a channel factory that reuse as possible as it
 * could.
 * 
 */
public class JChannelFactory {

	protected Log log = LogFactory.getLog(this.getClass());

	private String props = "UDP:PING:FD:STABLE:" +
                "NAKACK:UNICAST:FRAG:FLUSH:GMS:VIEW_ENFORCER:STATE_TRANSFER:QUEUE";
	private String groupName = "csiigroup";

	private Channel channel;

	/**
	 * Creates and connects a channel only when none exists. A ChannelException is logged and
	 * swallowed, so callers then get null or whatever channel was assigned before the failure.
	 */
	public synchronized void open() {
		try {
			if ( channel == null ) {
				channel = new JChannel(props);
				
				channel.setOpt(3, Boolean.FALSE);
				channel.setOpt(5, Boolean.TRUE);
				channel.connect(groupName);
			}
		} catch (ChannelException e){
			log.error("Cannot open channel for group " + groupName, e);
		}
	}

	/**
	 * Opens on first use. It can still return null if opening failed.
	 */
	public synchronized Channel getChannel() {
		if ( channel == null ) {
			open();
		}		
		return channel;
	}	

	/**
	 * The field is cleared before disconnecting, so the next open() builds a fresh channel. All
	 * three methods are synchronized, so no caller sees a half-closed channel.
	 */
	public synchronized void close() {
	    Channel channel = this.channel;
		this.channel = null;
		if ( channel != null ) {
			channel.disconnect();
			channel.close();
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
