/*
 * Looks up rule checks by id in a map. Merging copies another pool's entries in, and equal ids
 * take the other pool's entry.
 */
package com.melvitix.pe.channel.http.tag;

import java.util.HashMap;
import java.util.Map;

public class RuleCheckPoolImpl implements RuleCheckPool {

	@Override
	public RuleCheck getRule(String ruleId) {
		return (RuleCheck) map.get(ruleId);
	}

	public void setMap(Map map) {
		this.map = map;
	}



	@Override
	public void merge(RuleCheckPool another) {
		if (map == null) {
			map = new HashMap();
		}
		// The other pool must be a RuleCheckPoolImpl, since its map is read directly.
		map.putAll(((RuleCheckPoolImpl)another).getMap());
	}

	public Map getMap() {
		return map;
	}

	private Map map;

}
