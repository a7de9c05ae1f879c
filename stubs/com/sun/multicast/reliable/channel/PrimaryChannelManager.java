/* Stand-in for JRMS (reliable multicast), which no registry serves: the channel manager of this
   JVM; it lists the channels that are enabled and advertised. */
package com.sun.multicast.reliable.channel;

import com.sun.multicast.reliable.RMException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PrimaryChannelManager {
	private final Map channels = new LinkedHashMap();

	private long nextId = 1;

	PrimaryChannelManager() {
	}

	public synchronized Channel createChannel() throws RMException, RemoteException {
		Channel channel = new Channel(nextId++, this);
		channels.put(new Long(channel.getChannelID()), channel);
		return channel;
	}

	/** The ids of the advertised, enabled channels with this name and application (null: any). */
	public synchronized long[] getChannelList(String channelName, String applicationName) throws RMException, RemoteException {
		List found = new ArrayList();
		for (Iterator i = channels.values().iterator(); i.hasNext();) {
			Channel c = (Channel) i.next();
			if (c.isEnabled() && c.isAdvertisingRequested()
					&& (channelName == null || channelName.equals(c.getChannelName()))
					&& (applicationName == null || applicationName.equals(c.getApplicationName())))
				found.add(new Long(c.getChannelID()));
		}
		long[] ids = new long[found.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = ((Long) found.get(i)).longValue();
		return ids;
	}

	public synchronized Channel getChannel(long id) throws InvalidChannelException, RemoteException {
		Channel channel = (Channel) channels.get(new Long(id));
		if (channel == null)
			throw new InvalidChannelException("no channel " + id);
		return channel;
	}

	synchronized void remove(Channel channel) {
		channels.remove(new Long(channel.getChannelID()));
	}
}
