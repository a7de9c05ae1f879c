/*
 * Configurable per-instance wrapper around an XmlElementFactory. Setters forward settings to it,
 * and getTransformer casts whatever element it returns to Transformer.
 */
package com.melvitix.pe.transform;

import com.melvitix.pe.util.config.Element;
import com.melvitix.pe.util.config.xml.XmlElementFactory;

public class TransformerFactory implements TransformerFactoryInterface {
	
	private String path;
	
	private XmlElementFactory xmlElementFactory = new XmlElementFactory();

	public Transformer getTransformer(String name) {
		return (Transformer) xmlElementFactory.getElement(name);
	}

	public void setPath(String path) {
		this.path = path;
		// A null path is recorded, but the factory keeps its previous prefix.
		if (this.path != null) {
			xmlElementFactory.setPathPrefix(this.path);
		}
	}
	
	public void setDebug(boolean debug) {
		xmlElementFactory.setDebug(debug);
	}
	
	public void setCacheEnable(boolean cacheEnable) {
    xmlElementFactory.setCacheEnable(cacheEnable);
  }
	
	/**
	 * Static: the validating flag is set on XmlElementFactory itself, so it affects every
	 * instance.
	 */
	public static void setValidating(boolean validating) {
    XmlElementFactory.setValidating(validating);
  }

	public void setMapping(String mapping) {
		if (mapping != null) {
			xmlElementFactory.setMapping(mapping);
		}
	}
	
	protected void addTransformer(String name, Transformer transformer) {
		// The transformer must also be an Element, or the cast throws ClassCastException.
		xmlElementFactory.addElement(name, (Element) transformer);
		
	}
}
