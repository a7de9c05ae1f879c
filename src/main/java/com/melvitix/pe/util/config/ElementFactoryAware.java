/*
 * Declares a setter through which implementing objects receive an ElementFactory.
 */
package com.melvitix.pe.util.config;

public interface ElementFactoryAware {
	public void setElementFactory(ElementFactory obj);
}
