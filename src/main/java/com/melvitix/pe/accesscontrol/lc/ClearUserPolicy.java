/*
 * Logs out any user held in the context before the request goes on. The user's id is removed from
 * the success resource list, then the user is logged out and the context's user is cleared. With
 * no user, it does nothing.
 */
package com.melvitix.pe.accesscontrol.lc;

import com.melvitix.pe.accesscontrol.AbstractPolicy;
import com.melvitix.pe.accesscontrol.ResourceList;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.User;

/**
 * 该PE负责对它之前的用户对象进行清空.如果之前存在用户对象，
 * 那么用户对象会退出并且从
 * 成功注册名单中去除。<br>
 * 
 *
 */
public class ClearUserPolicy extends AbstractPolicy{

    private ResourceList successResourceList;

    /**
     * 若上下文中有用户对象，则会使其退出
     * 并且从指定的resourceList中移除
     */
    public void permit(Context context) throws PeException{

        User user = context.getUser();
        if (user != null) {
            // Removal happens before logout, using the id the user reports at that point.
            unRegisterUserAfterLogout(user);
            user.logout();
            context.setUser(null);
        }
    }

    public void setSuccessResourceList(ResourceList list){
        successResourceList = list;
    }

    /**
     * Protected, so subclasses can change how the user is unregistered.
     */
    protected void unRegisterUserAfterLogout(User user){
        successResourceList.remove(user.getUniqueId());
    }
}
