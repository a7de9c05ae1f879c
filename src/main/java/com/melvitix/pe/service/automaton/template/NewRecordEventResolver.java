/*
 * Gives a new record an identifier before the default event creation runs. The IdFactory is looked
 * up by name in the services map injected through setServices. The generated id is stored as a
 * string in the context under keyName, and then the parent resolver builds and queues the events
 * from that context.
 */
package com.melvitix.pe.service.automaton.template;

import com.melvitix.pe.config.support.ServicesAware;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.Service;
import com.melvitix.pe.service.automaton.EventQueue;
import com.melvitix.pe.service.id.IdFactory;

import java.util.Map;

public class NewRecordEventResolver extends DefaultEventResolver implements
		ServicesAware {
	private Map services;

	private String keyName;

	private String idFactoryName;

	protected void createEvents(String uri, String name, Context context,
			EventQueue queue) throws PeException {
		// Both names are checked first, so a bad configuration fails before any id is generated.
		if (keyName == null)
			throw new PeRuntimeException("sm.er.keyName_is_null");
		if (idFactoryName == null)
			throw new PeRuntimeException("sm.er.idFactory_is_null");
		IdFactory factory = (IdFactory) getService(idFactoryName);
		if (factory == null)
			throw new PeRuntimeException("sm.er.cannot_find_idFactory",
					new Object[] { idFactoryName });

		Object id = factory.generate();
		// Because the id is stored before the super call, the events built by the parent carry it
		// in their data.
		context.setData(keyName, id.toString());
		super.createEvents(uri, name, context, queue);
	}

	public void setIdFactory(String idFactory) {
		this.idFactoryName = idFactory;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public void setServices(Map services) {
		this.services = services;
	}

	/**
	 * The map entry is cast to Service, so setServices must have run before this call.
	 */
	public Service getService(String name) {
		return (Service) services.get(name);
	}
}
