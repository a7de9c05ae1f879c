/*
 * Turns matching registry entries into display rows: each row is a map with the key under "UserId"
 * and the client's remote address under "IpAddr", and the list of rows is stored under
 * resourceName in place of the raw map.
 */
package com.melvitix.pe.accesscontrol.lc;

import com.melvitix.pe.accesscontrol.ResourceMonitorAction;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserMonitorAction extends ResourceMonitorAction {

	public void execute(Context context) throws PeException {
		String pattern = (String) context.getData("pattern");
		Map ids  = getResourceList().find(pattern);
		// Needs find to return a map whose values are UserRegistryItem instances with client info
		// set, or the cast or the address lookup throws.
		List ret = new ArrayList(ids.size());
		for (Iterator it = ids.entrySet().iterator(); it.hasNext();) {
			Map item = new HashMap();
			Map.Entry entry = (Map.Entry) it.next();
			item.put("UserId", entry.getKey());
			UserRegistryItem url = (UserRegistryItem) entry.getValue();
			item.put("IpAddr", url.getClientInfo().getRemoteAddr());
			ret.add(item);
		}
		context.setData(getResourceName(), ret);
	}

}
