/*
 * Runs each configured access policy's permit check against the context, in list order, for the
 * channels the parent class admits.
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

	private boolean enabled = true;

	public AccessControlCommand() {
	}

	/**
	 * Policies are skipped when the list is null or enabled is false. Both paths return false, so
	 * the result never depends on permit, though an exception from permit ends the loop early.
	 */
	protected boolean channelExecute(Context context, Map params) throws PeException {
		List pls = getPolicies();
		if (pls != null && enabled) {
			for (Iterator iter = pls.iterator(); iter.hasNext();) {
				Policy policy = (Policy) iter.next();
				policy.permit(context);
			}
			return false;
		} else {
			return false;
		}
	}

	public List getPolicies() {
		return policies;
	}

	public void setPolicies(List policies) {
		this.policies = policies;
	}

}
