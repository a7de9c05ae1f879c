/*
 * Declares a named tree node with text content, ordered children reachable by index or by name, a
 * parent link, and attribute names.
 */
package com.melvitix.pe.util.config;

public interface Element extends ContentAware {
	public void addChild(Object obj);

	public void addChild(int index, Object obj);

	public void removeChild(int index);

	public void removechild(Object obj);

	public Object[] getChildren();

	public Object getChild(int indexNo);

	public Object getChild(String name);

	public String getName();

	public void setName(String name);

	public void setParent(Element element);

	public Element getParent();

	public String[] getAttributes();

}
