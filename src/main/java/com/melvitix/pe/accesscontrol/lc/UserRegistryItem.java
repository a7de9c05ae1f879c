/*
 * Registry entry for a logged-in user. It adds the user, the client information, whether the login
 * was made on this instance, and an instance id to the counter and access time of a delay-control
 * item.
 */
package com.melvitix.pe.accesscontrol.lc;

import com.melvitix.pe.accesscontrol.DelayControlItem;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.User;

/**
 * 用户登记器的登记项
 * 
 *
 */
public interface UserRegistryItem extends DelayControlItem {

    public User getUser();

    public void setUser(User user);

    public ClientInfo getClientInfo();

    public void setClientInfo(ClientInfo clientInfo);
    
    /**
     * 设置是否该用户是在本机登陆的。
     * 
     * @param localUser
     */
    public void setLocalUser(boolean localUser);
    
    public boolean isLocalUser();
    
    public void setInstanceId(String instanceId);
    public String getInstanceId();
    
}
