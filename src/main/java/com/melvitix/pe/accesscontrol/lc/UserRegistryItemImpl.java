/*
 * Default registry entry that stores its fields directly. The delay-control counter and access
 * time are backed by the login count and login date, so DelayControlPolicy reads them as the
 * number of logins and the time of the last one. A new entry counts as local until
 * setLocalUser(false) is called, and toString puts every field on one line for logging.
 */
package com.melvitix.pe.accesscontrol.lc;

import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.User;

/**
 * 默认的UserRegistryItem的实现
 * 
 *
 */

public class UserRegistryItemImpl implements UserRegistryItem {
    private User user;

    /**
     * Returned by getCounter, so DelayControlPolicy compares it with its base and warning
     * counters.
     */
    private int loginCount;

    /**
     * Milliseconds since the epoch, since DelayControlPolicy subtracts this value from
     * System.currentTimeMillis.
     */
    private long loginDate;
    
    private ClientInfo clientInfo;
    
    private boolean localUser = true; 
    
    private String instanceId;
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // A null field prints as "null" through StringBuffer.append.
        return new StringBuffer(getClass().getName()).append(
            ": ").append(user).append("loginCount: ").append(loginCount).append(
            " loginDate: ").append(loginDate).append(" clientInfo: ")
            .append(clientInfo).append(" localUser:")
            .append(localUser).append(" instanceId:")
            .append(instanceId).toString();
    }

    /* (non-Javadoc)
     * @see com.melvitix.pe.accesscontrol.DelayControlItem#getCounter()
     */
    public int getCounter() {
        return loginCount;
    }

    public long getAccessDate() {
        return loginDate;
    }

    public User getUser() {
        return user;
    }

    /* (non-Javadoc)
     * @see com.melvitix.pe.accesscontrol.DelayControlItem#setCounter(int)
     */
    public void setCounter(int counter) {
        loginCount = counter;
    }

    /* (non-Javadoc)
     * @see com.melvitix.pe.accesscontrol.DelayControlItem#setAccessDate(long)
     */
    public void setAccessDate(long date) {
        loginDate = date;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /* (non-Javadoc)
     * @see com.melvitix.pe.accesscontrol.lc.UserRegistryItem#getClientInfo()
     */
    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    /* (non-Javadoc)
     * @see com.melvitix.pe.accesscontrol.lc.UserRegistryItem#setClientInfo(com.melvitix.pe.core.ClientInfo)
     */
    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }
    
    /* (non-Javadoc)
     * @see com.melvitix.pe.accesscontrol.lc.UserRegistryItem#setLocalUser(boolean)
     */
    public void setLocalUser(boolean localUser) {
        this.localUser = localUser;
    }
    
    /* (non-Javadoc)
     * @see com.melvitix.pe.accesscontrol.lc.UserRegistryItem#isLocalUser()
     */
    public boolean isLocalUser(){
        return localUser;
    }

	/**
	 * @return the instanceId
	 */
    public String getInstanceId() {
		return instanceId;
	}

	/**
	 * @param instanceId the instanceId to set
	 */
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
}
