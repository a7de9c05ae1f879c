/*
 * Spring factory bean that maps each listed converter's getType() to that converter and skips
 * converters with no type. When two converters share a type, the later one in the list wins and a
 * warning is logged. With no list set, createInstance returns null.
 */
package com.melvitix.pe.validation.convert;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.MapFactoryBean;

public class ConverterRegister extends MapFactoryBean {
	private List converters;

	protected Map createInstance() {
		if (converters == null)
			return null;

		Map classes = new HashMap();
		Iterator iterator = converters.iterator();
		while (iterator.hasNext()) {
			Converter c = (Converter) iterator.next();
			Class type = c.getType();
			if (type != null) {
				if (classes.get(type) != null) {
					logger.warn("Duplicated Converter definition in type:"
							+ type);
				}

				classes.put(type, c);
			}
		}

		return classes;
	}

	public void setConverters(List list) {
		this.converters = list;
		// A singleton factory builds the map once and reuses it.
		super.setSingleton(true);
	}
}
