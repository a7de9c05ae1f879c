package com.melvitix.pe.util.config;

import java.util.HashMap;
import java.util.Map;

public class MapNode extends AbstractElement{

	private Map children=new HashMap();
	
	/**
	 * Children are keyed by name, so a later child with the same name replaces the earlier one,
	 * and order is not kept.
	 */
	public void addChild(Object child) {
		Element el =(Element)child;
		children.put(el.getName(),child);
	}

	public Object[] getChildren() {
		return children.values().toArray();
	}

	/**
	 * Index access and removal are not supported here.
	 */
	public Object getChild(int index) {
		return null;
	}

	public Object getChild(String key) {
		return children.get(key);
	}

	public void addChild(int index, Object child) {

	}
	
	public void removeChild(int index) {

	}
	public void removechild(Object child) {
	}

}
