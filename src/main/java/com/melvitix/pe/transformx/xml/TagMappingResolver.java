/*
 * Gives the implementation class name for a DOM element.
 */
package com.melvitix.pe.transformx.xml;

import org.w3c.dom.Element;

public interface TagMappingResolver {
    String resolveClassName(Element ele);
}
