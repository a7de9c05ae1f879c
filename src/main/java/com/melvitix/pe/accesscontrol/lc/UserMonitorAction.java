/*
 * Finds the registry entries whose keys match the context's "pattern" value. It stores a list of
 * maps under the action's resource name, each map holding one entry's key as UserId and its
 * client's remote address as IpAddr.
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
		// find the users matching the pattern
		Map users = getResourceList().find((String) context.getData("pattern"));
		
		List userList = new ArrayList(users.size());
		Iterator itr = users.entrySet().iterator();
		
		while (itr.hasNext()) {
			Map.Entry entry = (Map.Entry) itr.next();
			Map item = new HashMap();
			item.put("UserId", entry.getKey());
			
			// Each value is cast to UserRegistryItem, so the list behind getResourceList must hold
			// only those items.
			UserRegistryItem userItem = (UserRegistryItem) entry.getValue();
			item.put("IpAddr", userItem.getClientInfo().getRemoteAddr());
			
			userList.add(item);
		}
		
		context.setData(getResourceName(), userList);
	}

}
