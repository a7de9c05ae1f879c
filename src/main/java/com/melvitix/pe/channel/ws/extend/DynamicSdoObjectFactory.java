/*
 * Creates DataObjects by resolving an element name to a type name per scope, then building the
 * object through SdoUtils.createDataObjectDirectly. Mappings are registered at run time with
 * setElement2Type, are looked up by getTypeByElement, and a whole scope can be dropped with
 * removeTypesByScope. When nothing is mapped, the element name itself serves as the type. Each
 * scope has its own inner map, so the same element can map to different types in different scopes.
 */
package com.melvitix.pe.channel.ws.extend;

import com.melvitix.pe.channel.ws.databinding.sdo.SdoObjectFactory;
import com.melvitix.pe.channel.ws.databinding.sdo.SdoUtils;

import commonj.sdo.DataObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * 动态SdoObjectFactory,采用在运行时修改元素到类型的映射关系来创建DataObject。
 */
public class DynamicSdoObjectFactory implements SdoObjectFactory {

	protected static Log logger = LogFactory
			.getLog(DynamicSdoObjectFactory.class);
	/**
	 * Getting or creating a scope's inner map happens under the element2Type lock, so one scope
	 * never gets two maps. Reads and writes on the inner HashMap happen under that map's own lock.
	 */
	private Map<String, Map<QName, QName>> element2Type = new ConcurrentHashMap<String, Map<QName, QName>>();

	/**
	 * Lookup and creation use the same scope, so a mapping registered under one scope never
	 * affects another.
	 */
	public DataObject createDataObject(String scope, QName element) {
		QName type = getTypeByElement(scope, element);
		return SdoUtils.createDataObjectDirectly(scope, type);
	}

	/**
	 * 设置元素所对应的类型
	 * 
	 * @param element
	 * @param type
	 */
	public QName setElement2Type(String scope, QName element, QName type) {
		Map<QName, QName> map = null;
		synchronized (element2Type) {
			map = element2Type.get(scope);
			if (map == null) {
				map = new HashMap<QName, QName>();
				element2Type.put(scope, map);
			}
		}
		QName old;
		synchronized (map) {
			old = map.put(element, type);
		}
		if (logger.isDebugEnabled()) {
			// Debug output separates a true re-mapping, where the old type differs, from a first
			// mapping or a repeat with the same type.
			if (old != null && !type.equals(old)) {
				logger.debug("scope:" + scope + " element: " + element
						+ " re-mapping to type: " + type + ", original type: "
						+ old);
			} else {

				logger.debug("scope:" + scope + " element: " + element
						+ " mapping to type: " + type);
			}
		}
		return old;
	}

	/**
	 * For example, after setElement2Type("a", E, T), getTypeByElement("a", E) gives T, while
	 * getTypeByElement("b", E) gives E.
	 */
	public QName getTypeByElement(String scope, QName element) {
		Map<QName, QName> map = null;
		synchronized (element2Type) {
			map = element2Type.get(scope);
		}
		// 未注册映射时直接使用元素名作为类型
		QName mapped = null;
		if (map != null) {
			synchronized (map) {
				mapped = map.get(element);
			}
		}
		return mapped == null ? element : mapped;
	}

	/**
	 * After removal, every element in that scope resolves to itself again, until new mappings are
	 * added.
	 */
	public void removeTypesByScope(String scope) {
		synchronized (element2Type) {
			element2Type.remove(scope);
		}
	}
}
