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

	public Object getChild(int index) {
		return children.get(index);
	}

	public Object getChild(String name) {
		for (AbstractJsonElement child : children) {
			if (name.equals(child.getName())) {
				return child;
			}
		}
		return null;
	}
}
