/*
 * Strips blocked fields from a Map in place: format removes each key listed in blockFields and
 * returns the same map, while parse does nothing and returns null. blockFields must be set before
 * format is called.
 */
package com.melvitix.pe.channel.stream;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.object.ObjectTransformer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IncomeMapFilter implements ObjectTransformer {
	
	private List blockFields;
	
	public String getName() {
		return "";
	}

    public Object format(Object data, Map context) throws TransformException {
        Map dataMap = (Map)data;
        Iterator it = this.blockFields.iterator();
        while (it.hasNext()) {
			String key = (String) it.next();
			dataMap.remove(key);
		}
        return dataMap;
    }
    
    public Object parse(Object data, Map context) throws TransformException {
        return null;
    }
    
	/**
	 * @param blockFields the blockFields to set
	 */
	public void setBlockFields(List blockFields) {
		this.blockFields = blockFields;
	}
}
