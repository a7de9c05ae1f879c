/*
 * Copies an XML element attribute into a bean definition being built, either as a plain property
 * value or as a reference to another bean by name.
 */
package com.melvitix.pe.channel.ws.extend.internal.parser;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

public class Utils {

    /**
     * The bean property takes the same name as the attribute.
     */
    public static void setPropertyValue(Element parent, String attrName, BeanDefinitionBuilder builder) {
        setPropertyValue(parent, attrName, attrName, builder);
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, and hasText rejects empty
     * and whitespace-only text. In either case no property is added and the bean keeps its
     * default.
     */
    public static void setPropertyValue(Element parent, String attrName, String beanPropName, BeanDefinitionBuilder builder) {
        String value = parent.getAttribute(attrName);
        if (StringUtils.hasText(value)) {
        	builder.addPropertyValue(beanPropName, value);
        }
    }

    public static void setPropertyRef(Element parent, String attrName, BeanDefinitionBuilder builder) {
        setPropertyRef(parent, attrName, attrName, builder);
    }

    /**
     * The attribute value is taken as a bean name, and the reference is resolved when the bean is
     * created.
     */
    public static void setPropertyRef(Element parent, String attrName, String beanPropName, BeanDefinitionBuilder builder) {
        String value = parent.getAttribute(attrName);
        if (StringUtils.hasText(value)) {
            builder.addPropertyReference(beanPropName, value);
        }
    }
}
