/*
 * Delay-control item for a logged-in user, adding the User and the client info recorded with it.
 */
package com.melvitix.pe.accesscontrol.lc;

import com.melvitix.pe.accesscontrol.DelayControlItem;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.User;

public interface UserRegistryItem extends DelayControlItem {
	public User getUser();

	public void setUser(User user);

	public ClientInfo getClientInfo();

	public void setClientInfo(ClientInfo clientInfo);
}
