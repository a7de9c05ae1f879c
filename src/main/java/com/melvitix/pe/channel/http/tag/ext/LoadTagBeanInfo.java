package com.melvitix.pe.channel.http.tag.ext;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Names LoadTag's attributes for the JSP container: "class" is set through setClass, which plain
 * bean introspection hides behind getClass().
 */
public class LoadTagBeanInfo extends SimpleBeanInfo {

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			return new PropertyDescriptor[] { new PropertyDescriptor("var", LoadTag.class, null, "setVar"),
					new PropertyDescriptor("bean", LoadTag.class, null, "setBean"),
					new PropertyDescriptor("class", LoadTag.class, null, "setClass") };
		} catch (IntrospectionException e) {
			throw new IllegalStateException(e);
		}
	}
}
