/*
 * Defines two-way conversion between SDO data objects and Java maps. It also defines a Mapping
 * strategy that decides how nested SDO objects appear in the map. CASCADE keeps each nested object
 * as its own sub-map under its key, while FLATTING merges nested fields into the enclosing map.
 * Both strategies create child objects and read and write plain values the same way.
 */
package com.melvitix.pe.channel.ws.databinding.sdo;

import commonj.sdo.DataObject;
import commonj.sdo.Property;

import java.util.Map;
import java.util.Stack;

public interface SdoConverter {
	
	public static interface Mapping {
		DataObject createObject(Map data, DataObject parent, Property property);
		
		void setDataMap(String key, Map parent, Map sub, Stack path);
		
		void setDataValue(String key, Map parent, Object value, Stack path);
		
		Map getSdoMap(String key, Map parent, Stack path);
		
		Object getSdoValue(String key, Map parent, Stack path);
	}
	
	public static final Mapping CASCADE = new Mapping() {
		
		// Nests the sub-map under its key: key "x" with sub {b=2} turns parent {a=1} into {a=1,
		// x={b=2}}. A null path leaves the parent unchanged.
		public void setDataMap(String key, Map parent, Map sub, Stack path) {
			if(path != null) {
				parent.put(key, sub);
			}
		}
		
		public void setDataValue(String key, Map parent, Object value, Stack path) {
			parent.put(key, value);
		}
		
		@SuppressWarnings("unchecked")
		public Map getSdoMap(String key, Map parent, Stack path) {
			// A null path yields the parent itself; otherwise the sub-map stored under key is
			// returned.
			if(path == null) {
				return parent;
			}
			return (Map) parent.get(key);
		}
		
		public Object getSdoValue(String key, Map parent, Stack path) {
			return parent.get(key);
		}
		
		// The data map is not used; the child is created from the parent's property alone.
		public DataObject createObject(Map data, DataObject parent, Property property) {
			return parent.createDataObject(property);
		}
	};	
	
	public static final Mapping FLATTING= new Mapping() {
		@SuppressWarnings("unchecked")
		public void setDataMap(String key, Map parent, Map sub, Stack path) {
			if(path != null) {
				parent.putAll(sub);
			}
		}
		
		@SuppressWarnings("unchecked")
		public void setDataValue(String key, Map parent, Object value, Stack path) {
			parent.put(key, value);
		}
		@SuppressWarnings("unchecked")
		public Map getSdoMap(String key, Map parent, Stack path) {
			return parent;
		}
		
		@SuppressWarnings("unchecked")
		public Object getSdoValue(String key, Map parent, Stack path) {
			return parent.get(key);
		}
		
		public DataObject createObject(Map data, DataObject parent, Property property) {
			return parent.createDataObject(property);
		}
	};
	/**
	 * 将SDO对象的数据转换成一个java map对象
	 * @param src SDO数据源对象
	 * @return dest java map对象的结果类型
	 */
	@SuppressWarnings("unchecked")
	public Map toData(DataObject src);

	/**
	 * 将java map对象的数据转换为SDO类型的对象
	 * @param src java map对象数据源
	 * @param dest SDO数据目标对象
	 */
	@SuppressWarnings("unchecked")
	public DataObject toSdo(Map src, DataObject dest);
}
