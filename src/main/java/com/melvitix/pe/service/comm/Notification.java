/*
 * Service contract that maps any input object to a result object and may fail with
 * CommunicationException.
 */
package com.melvitix.pe.service.comm;

import com.melvitix.pe.service.Service;

public interface Notification extends Service {
	public Object notify(Object input) throws CommunicationException;
}
