/*
 * Applies an injected list of Policy objects to the context, calling permit on each in list order.
 * The list is set through setPolicies and read back through getPolicies, so a subclass overriding
 * the getter decides which policies run.
 */
package com.melvitix.pe.chain.command;

import com.melvitix.pe.accesscontrol.Policy;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 权限控制
 */
public class AccessControlCommand extends AbstractChannelCommand {
    private List policies;

    /*
     * 对各种权限控制进行执行
     * @see com.melvitix.pe.chain.command.AbstractChannelCommand#channelExecute(com.melvitix.pe.core.Context, java.util.Map)
     */
    protected boolean channelExecute(Context context, Map setting) throws PeException {
        List policies = getPolicies();
        // An unset list skips all checks and returns false.
        if (policies == null) return false;

        Iterator iter = policies.iterator();
        Policy policy;
        while (iter.hasNext()) {
            policy = (Policy) iter.next();
            // An exception thrown by permit ends the loop, so later policies are not consulted.
            policy.permit(context);
        }

        return false;
    }

    /**
     * 获得权限控制
     * @return
     */
    public List getPolicies() {
        return policies;
    }

    /**
     * 设置权限控制
     * @param policies
     */
    public void setPolicies(List policies) {
        this.policies = policies;
    }

}
