package com.melvitix.pe.service;

import com.melvitix.pe.core.PeException;

/**
 * <p/>DataAccessService: a service to access database.</p>
 */
public interface DataAccessService extends Service {


	/**
	 * <p/>call action.<p/>
	 */
	public Object call(Object fields) throws PeException;

}
