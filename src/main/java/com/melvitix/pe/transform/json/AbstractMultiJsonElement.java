package com.melvitix.pe.transform.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for JSON elements whose value is a structure rather than a single value. The children are
 * kept in document order, the order in which they are written.
 */
public abstract class AbstractMultiJsonElement extends AbstractJsonElement {

	protected List<AbstractJsonElement> children = new ArrayList<AbstractJsonElement>();

	public void addChild(Object child) {
		AbstractJsonElement element = (AbstractJsonElement) child;
		element.setParent(this);
		children.add(element);
	}

	public Object[] getChildren() {
		return children.toArray();
	}
}
