/*
 * Parses a DOM element from a non-default namespace into a config Element.
 */
package com.melvitix.pe.transformx.xml;

import com.melvitix.pe.util.config.Element;

public interface NamespaceHandler {
    Element parse(org.w3c.dom.Element ele, String defaultEncoding);
}
