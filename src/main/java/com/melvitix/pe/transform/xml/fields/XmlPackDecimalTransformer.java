/*
 * Adds no members, so all behaviour comes from XmlField.
 */
package com.melvitix.pe.transform.xml.fields;

import com.melvitix.pe.transform.xml.XmlField;

public class XmlPackDecimalTransformer extends XmlField {
}
