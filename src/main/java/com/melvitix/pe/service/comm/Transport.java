/*
 * Service contract that submits any input object, returns a result object and may fail with
 * CommunicationException.
 */
package com.melvitix.pe.service.comm;

import com.melvitix.pe.service.Service;

public interface Transport extends Service {
	public Object submit(Object input) throws CommunicationException;
}
