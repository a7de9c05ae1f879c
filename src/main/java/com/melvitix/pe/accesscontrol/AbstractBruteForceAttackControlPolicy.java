/*
 * Abstract base for brute-force control policies that only stores three collaborators (the
 * attacked resource list, a notification and a unique-id resolver) behind plain getters and
 * setters.
 */
package com.melvitix.pe.accesscontrol;

import com.melvitix.pe.service.comm.Notification;

public abstract class AbstractBruteForceAttackControlPolicy extends AbstractPolicy {

	/**
	 * Each field stays null until its setter is called, and no method here checks for that.
	 */
	private ResourceList attackedResourceList;

	private Notification notification;

	private UniqueIdResolver uniqueIdResolver;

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
