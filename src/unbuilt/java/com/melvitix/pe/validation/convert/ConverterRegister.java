/*
 * Spring factory bean that builds one shared map from each converter's declared type to the
 * converter, or null when no list was set.
 */
package com.melvitix.pe.validation.convert;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.MapFactoryBean;

public class ConverterRegister extends MapFactoryBean {
	
	private List converters;
	
	protected Object createInstance() {
		if(converters==null){
			return null;
		}
		Map map = new HashMap();
		for (Iterator iter = converters.iterator(); iter.hasNext();) {
			Converter conv = (Converter) iter.next();
			
			Class type = conv.getType();
			
			// Converters with a null type are left out; a repeated type logs a warning and the
			// later converter wins.
			if(type!=null){
				if(map.get(type)!=null){
					logger.warn(new StringBuffer().append("Duplicated Converter definition in type:").append(type).toString());
				}
				map.put(type, conv);
			}
			
		}
		
		return map;
	}

	public void setConverters(List converters) {
		this.converters = converters;
		super.setSingleton(true);
	}

}
