/* Stand-in for JRMS (reliable multicast), which no registry serves: a named channel that carries
   a transport profile; its sockets come from that profile. */
package com.sun.multicast.reliable.channel;

import com.sun.multicast.reliable.RMException;
import com.sun.multicast.reliable.transport.InvalidTransportProfileException;
import com.sun.multicast.reliable.transport.RMPacketSocket;
import com.sun.multicast.reliable.transport.TransportProfile;
import com.sun.multicast.util.UnsupportedException;

import java.io.IOException;
import java.rmi.RemoteException;

public class Channel {
	private final long channelID;

	private final PrimaryChannelManager manager;

	private String channelName;

	private String applicationName;

	private String contactName;

	private String abstractText;

	private TransportProfile transportProfile;

	private boolean advertisingRequested;

	private boolean enabled;

	private boolean destroyed;

	Channel(long channelID, PrimaryChannelManager manager) {
		this.channelID = channelID;
		this.manager = manager;
	}

	public long getChannelID() {
		return channelID;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setAbstract(String abstractText) {
		this.abstractText = abstractText;
	}

	public TransportProfile getTransportProfile() {
		return transportProfile;
	}

	public void setTransportProfile(TransportProfile transportProfile) {
		this.transportProfile = transportProfile;
	}

	public boolean isAdvertisingRequested() {
		return advertisingRequested;
	}

	public void setAdvertisingRequested(boolean advertisingRequested) {
		this.advertisingRequested = advertisingRequested;
	}

	public synchronized boolean isEnabled() {
		return enabled;
	}

	public synchronized void setEnabled(boolean enabled) throws InvalidChannelException, RemoteException, RMException {
		if (destroyed)
			throw new InvalidChannelException("channel " + channelID + " was destroyed");
		this.enabled = enabled;
	}

	public synchronized void destroy() throws InvalidChannelException, RemoteException, RMException {
		if (destroyed)
			throw new InvalidChannelException("channel " + channelID + " was destroyed");
		destroyed = true;
		enabled = false;
		manager.remove(this);
	}

	/** mode 1 sends, mode 2 receives; the channel must be enabled and have a profile. */
	public RMPacketSocket createRMPacketSocket(int mode) throws RemoteException, RMException, IOException, UnsupportedException {
		if (!isEnabled() || transportProfile == null)
			throw new RMException("channel " + channelID + " is not enabled or has no transport profile");
		try {
			return transportProfile.createRMPacketSocket(mode);
		} catch (InvalidTransportProfileException e) {
			throw new RMException(e.getMessage());
		}
	}
}
