/*
 * Stand-in for Jolt's bea.jolt.pool.DataSet (see servlet.ServletSessionPool): the named fields of
 * a Jolt service call.
 */
package bea.jolt.pool;

import java.util.HashMap;

public class DataSet extends HashMap {

	private static final long serialVersionUID = 1L;

	public void setValue(String name, Object value) {
		put(name, value);
	}

	public Object getValue(String name, Object defaultValue) {
		Object value = get(name);
		return value == null ? defaultValue : value;
	}
}
