/*
 * Turns a parsed element's name and its struct, array or field into a single object, wrapping each
 * named value in a NameValuePair whatever the name. A struct is chosen before an array, and an
 * array before a field.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.transform.stream.NameValuePair;

import java.util.List;
import java.util.Map;

public class ESBNoMergeDataElementResolver implements ElementResolver {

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
	 * Named values become name/value pairs; unnamed ones are returned as is.
	 */
	public Object resolve() {
		if (name != null) {
			if (struct != null) {
				return new NameValuePair(name, struct);
			} else if (array != null) {
				return new NameValuePair(name, array);
			} else {
				// With neither a struct nor an array, the pair carries the field, which may be
				// null.
				return new NameValuePair(name, field);
			}

		} else {
			// Unnamed values are returned unwrapped, and the result is null when none of the three
			// is set.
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
