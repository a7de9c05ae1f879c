/*
 * Turns a parsed element's name and its struct, array or field into a single object. A struct is
 * chosen before an array, and an array before a field.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.transform.stream.NameValuePair;

import java.util.List;
import java.util.Map;

public class ESBDataElementResolver implements ElementResolver {

	private String name;
	private Map struct;
	private List array;
	private Object field;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map getStruct() {
		return struct;
	}

	public void setStruct(Map struct) {
		this.struct = struct;
	}

	public List getArray() {
		return array;
	}

	public void setArray(List array) {
		this.array = array;
	}

	public Object getField() {
		return field;
	}

	public void setField(Object field) {
		this.field = field;
	}

	/*
	 * Head and body structs are merged into the parent map; other named
	 * values become name/value pairs.
	 */
	public Object resolve() {
		if (name != null) {
			if (struct != null) {
				// Only these four names produce a Merge2ParentMap, filled by putAll from the
				// struct; any other named struct is wrapped in a NameValuePair.
				if (name.equals("SYS_HEAD") || name.equals("APP_HEAD")
						|| name.equals("LOCAL_HEAD") || name.equals("BODY")) {
					Merge2ParentMap map = new Merge2ParentMap();
					map.putAll(struct);
					return map;
				} else {
					return new NameValuePair(name, struct);
				}
			} else if (array != null) {
				return new NameValuePair(name, array);
			} else {
				// A named element with neither a struct nor an array gives a pair whose value is
				// the field, which may be null.
				return new NameValuePair(name, field);
			}

		} else {
			// Without a name the value is returned unwrapped, and the result is null when none of
			// the three is set.
			if (struct != null) {
				return struct;
			} else if (array != null) {
				return array;
			} else {
				return field;
			}
		}
	}

}
