package com.melvitix.pe.service.jmx.support;

/**
 * Base of the adaptors' dynamic MBeans (a resource, its operations and constructors described by
 * the subclass, operations run on the resource): mx4j's AbstractDynamicMBean under the package the
 * adaptors import.
 */
public abstract class AbstractDynamicMBean extends mx4j.AbstractDynamicMBean {
}
