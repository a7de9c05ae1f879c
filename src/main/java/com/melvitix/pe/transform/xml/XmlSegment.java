/*
 * Groups child transformers and runs each of them in order against the same target and data map,
 * adding no element of its own.
 */
package com.melvitix.pe.transform.xml;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.TransformerListNode;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;

import java.util.Map;

public class XmlSegment extends TransformerListNode implements ElementFactoryAware {
	private ElementFactory elementFactory;
	private boolean enabled = false;

	public XmlSegment() {
	}

	public void setElementFactory(ElementFactory factory) {
		this.elementFactory = factory;
	}

	public Object format(Object $target, Map $data) throws TransformException {
		// With no try block here, a child's TransformException reaches the caller unwrapped and
		// stops the remaining children.
		Object[] objs = getChildren();
		for (int j = 0; j < objs.length; j++) {
			((TransformerElement) objs[j]).format($target, $data);
		}
		return null;
	}

	public Object parse(Object $target, Map $data) throws TransformException {
		Object[] objs = getChildren();
		for (int j = 0; j < objs.length; j++) {
			((TransformerElement) objs[j]).parse($target, $data);
		}
		return null;
	}
}
