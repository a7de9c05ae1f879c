/*
 * Resolves a view by looking up its type in an injected map; an unlisted type yields null.
 */
package com.melvitix.pe.channel.http.servlet;

import java.util.Map;

/**
 * 
* <p>基于Map的视图解析器实现</p>
 */
public class HashMapViewResolver implements CsiiViewResolver {
	private Map mapping;
	
	public CsiiView resolveView(String viewType) {		
		return (CsiiView) mapping.get(viewType);
	}

	public void setMapping(Map mapping) {
		this.mapping  = mapping;
	}

}
