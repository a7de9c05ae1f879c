/*
 * Action that reads a key pattern from the context's "pattern" data, runs find on the configured
 * ResourceList, and stores the result in the context under resourceName.
 */
package com.melvitix.pe.accesscontrol;

import com.melvitix.pe.action.AbstractExecutableAction;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

public class ResourceMonitorAction extends AbstractExecutableAction {
	private ResourceList resourceList;

	/**
	 * Context data name under which execute stores the found entries.
	 */
	private String resourceName;

	public void execute(Context context) throws PeException {
		// A null pattern is passed on as is; AbstractHashMapResourceList then returns every entry.
		String pattern = (String) context.getData("pattern");
		Object ret = getResourceList().find(pattern);
		context.setData(getResourceName(), ret);
	}

	public ResourceList getResourceList() {
		return resourceList;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceList(ResourceList resourceList) {
		this.resourceList = resourceList;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
}
