/*
 * Marks objects whose tag namespace can be read and set.
 */
package com.melvitix.pe.transform.stream.xsd;

/**
 * 标记具备namespace的对象
 */
public interface XmlNamespace {
	String getTagNS();
	void setTagNS(String ns);
}
