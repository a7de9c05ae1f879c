/*
 * Base for policies that limit repeated access: it holds the ResourceList of tracked entries, the
 * resolver that turns a context into their key, and a notifier used when access is too frequent.
 */
package com.melvitix.pe.accesscontrol;

import com.melvitix.pe.service.comm.Notification;

public abstract class AbstractBruteForceAttackControlPolicy extends
		AbstractPolicy {
	private ResourceList attackedResourceList;

	private UniqueIdResolver uniqueIdResolver;

	/**
	 * May be left null; DelayControlPolicy checks for null before notifying.
	 */
	private Notification notification;

	public ResourceList getAttackedResourceList() {
		return attackedResourceList;
	}

	public void setAttackedResourceList(ResourceList attackedResourceList) {
		this.attackedResourceList = attackedResourceList;
	}

	public UniqueIdResolver getUniqueIdResolver() {
		return uniqueIdResolver;
	}

	public void setUniqueIdResolver(UniqueIdResolver uniqueIdResolver) {
		this.uniqueIdResolver = uniqueIdResolver;
	}

	public Notification getNotification() {
		return notification;
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}

}
