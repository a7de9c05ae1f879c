/*
 * Holds MsgResolver instances in a map keyed by resolver id; getMsgResolver returns null for
 * unknown ids.
 */
package com.melvitix.pe.channel.http.tag;

import java.util.HashMap;
import java.util.Map;

public class MsgResolverPoolImpl implements MsgResolverPool{
	private Map map;
	public MsgResolver getMsgResolver(String id) {
		return (MsgResolver) map.get(id);
	}
	public void setMap(Map map) {
		this.map = map;
	}
	public Map getMap(){
		return map;
	}
	public void merge(MsgResolverPool another) {
		if(map==null) map=new HashMap();
		// The argument must be a MsgResolverPoolImpl, and its entries replace any here with the
		// same id.
		map.putAll(((MsgResolverPoolImpl)another).getMap());
	}
}
