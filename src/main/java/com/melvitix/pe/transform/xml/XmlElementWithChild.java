/*
 * Maps one named XML element whose children read from, and write into, the same data map as the
 * parent, so no nesting is added on the data side. format creates and appends the element even
 * when no child writes anything into it. parse looks up the first direct child element with this
 * name and runs the child transformers on that element.
 */
package com.melvitix.pe.transform.xml;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.TransformerListNode;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;

import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Xml 元素
 * 
 */
public class XmlElementWithChild extends TransformerListNode implements ElementFactoryAware, AliasAware {
	private String			alias;
	private boolean			include;
	private ElementFactory	elementFactory;

	public XmlElementWithChild() {
	}

	public void setElementFactory(ElementFactory factory) {
		this.elementFactory = factory;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setInclude(boolean include) {
		this.include = include;
	}

	public boolean getInclude() {
		return this.include;
	}

	public Object format(Object $target, Map $data) throws TransformException {
		try {
			Element target = (Element) $target;
			Element e = DocumentHelper.createElement(getName());
			Object[] objs = getChildren();
			for (int j = 0; j < objs.length; j++) {
				((TransformerElement) objs[j]).format(e, $data);
			}
			// Appended only after all children have run, so if a child throws, nothing is added to
			// the target.
			target.add(e);
			return null;
		} catch (Exception e) {
			throw new TransformException(this.getClass().getName() + ".format error: " + this.getName(), e);
		}
	}

	public Object parse(Object $target, Map $data) throws TransformException {
		try {
			Element target = (Element) $target;
			if ($target == null) return null;
			Element child = target.element(getName());
			// A missing element leaves the data map untouched rather than failing.
			if (child == null) return null;
			Object[] objs = getChildren();
			for (int j = 0; j < objs.length; j++) {
				((TransformerElement) objs[j]).parse(child, $data);
			}
			return null;
		} catch (Exception e) {
			throw new TransformException(this.getClass().getName() + ".format error: " + this.getName(), e);
		}
	}

}
