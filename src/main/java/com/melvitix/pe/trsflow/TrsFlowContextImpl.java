/*
 * Holds the named data of one trs flow in a HashMap, together with its id and creation time.
 * setData treats null as removal, so an unset name and one set to null both read back as null.
 */
package com.melvitix.pe.trsflow;

import java.util.HashMap;
import java.util.Map;

public class TrsFlowContextImpl implements TrsFlowContext {
	private Map dataMap = new HashMap();
	private String trsFlowId;
	/**
	 * Milliseconds since the epoch, fixed when the object is created.
	 */
	private long timestamp = System.currentTimeMillis();

	/**
	 * {@inheritDoc}
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTrsFlowId() {
		return trsFlowId;
	}

	public void setTrsFlowId(String trsFlowId) {
		this.trsFlowId = trsFlowId;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getData(String name) {
		return dataMap.get(name);
	}

	public Map getDataMap() {
		return dataMap;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setData(String name, Object data) {
		if (data == null) {
			dataMap.remove(name);
		} else {
			dataMap.put(name, data);
		}
	}

	/**
	 * Merges into the existing map instead of replacing it, so old keys stay, and null values are
	 * stored here, unlike in setData.
	 */
	public void setDataMap(Map data) {
		dataMap.putAll(data);
	}

	/**
	 * {@inheritDoc}
	 */
	public void clear() {
		dataMap.clear();
	}
}
