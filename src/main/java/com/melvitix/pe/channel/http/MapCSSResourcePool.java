package com.melvitix.pe.channel.http;

import java.util.HashMap;
import java.util.Map;

/**
 * A CSSResourcePool over a configured map of css id to CSSResource.
 */
public class MapCSSResourcePool implements CSSResourcePool {

	private Map resources = new HashMap();

	public CSSResource getResource(String id) {
		return (CSSResource) resources.get(id);
	}

	public void setResources(Map resources) {
		this.resources = resources;
	}
}
