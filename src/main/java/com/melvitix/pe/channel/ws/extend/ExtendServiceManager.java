/*
 * Service manager contract that also returns the ExtendSdoObjectFactory registered for a scope.
 */
package com.melvitix.pe.channel.ws.extend;

import com.melvitix.pe.channel.ws.ServiceManager;
import com.melvitix.pe.channel.ws.extend.databinding.sdo.ExtendSdoObjectFactory;

public interface ExtendServiceManager extends ServiceManager{
	
	public ExtendSdoObjectFactory getSdoFactory(String scope) ;

}
