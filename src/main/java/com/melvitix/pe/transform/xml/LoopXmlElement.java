/*
 * Maps a repeated XML element to a list of maps kept in the shared data map under one key, in both
 * directions. format reads that list and emits one element per entry, letting the child
 * transformers fill each element from that entry's own map. parse collects every direct child
 * element with this node's name and rebuilds one map per element through the same children. The
 * key is the alias, or the node name when the alias is null or blank.
 */
package com.melvitix.pe.transform.xml;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.transform.TransformerListNode;
import com.melvitix.pe.util.config.ElementFactory;
import com.melvitix.pe.util.config.ElementFactoryAware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class LoopXmlElement extends TransformerListNode implements ElementFactoryAware, AliasAware {

	private String			alias;
	private boolean			include;
	private ElementFactory	elementFactory;
	@SuppressWarnings("unused")
	private String			description;

	public LoopXmlElement() {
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
			String alias = getAlias();
			// A blank alias such as "  " falls back to the name, so name "item" with no alias
			// reads $data.get("item").
			if (alias == null || alias.trim().equals("")) alias = getName();
			List dataList = (List) $data.get(alias);
			// A missing or empty list adds nothing to the target and is not treated as an error.
			if (dataList == null || dataList.isEmpty()) return null;
			for (int i = 0; i < dataList.size(); i++) {
				Object obj = dataList.get(i);
				if (obj instanceof Map) {
					Map data = (Map) obj;
					Object[] objs = getChildren();
					Element e = DocumentHelper.createElement(getName());
					for (int j = 0; j < objs.length; j++) {
						((TransformerElement) objs[j]).format(e, data);
					}
					target.add(e);
				} else {
					// A non-Map entry aborts the loop, but elements already added for earlier
					// entries stay on the target, and the outer catch wraps this exception a
					// second time.
					throw new TransformException(this.getClass().getName() + ".format error: " + this.getName()
							+ "data is null or data type unsupport");
				}
			}
			return null;
		} catch (Exception e) {
			throw new TransformException(this.getClass().getName() + ".format error: " + this.getName(), e);
		}
	}

	public Object parse(Object $target, Map $data) throws TransformException {
		try {
			Element target = (Element) $target;
			if ($target == null) return null;
			List dataList = target.elements(getName());
			if (dataList == null || dataList.isEmpty()) return null;
			String alias = getAlias();
			if (alias == null || alias.trim().equals("")) alias = getName();
			List res = new ArrayList();
			for (int i = 0; i < dataList.size(); i++) {
				Element e = (Element) dataList.get(i);
				Map map = new HashMap();
				Object[] objs = getChildren();
				for (int j = 0; j < objs.length; j++) {
					((TransformerElement) objs[j]).parse(e, map);
				}
				res.add(map);
			}
			// Replaces any list already stored under the same key.
			$data.put(alias, res);
			return null;
		} catch (Exception e) {
			throw new TransformException(this.getClass().getName() + ".format error: " + this.getName(), e);
		}
	}
}
