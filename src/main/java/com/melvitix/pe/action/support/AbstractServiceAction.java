/*
 * Adds a services map, injected through ServicesAware, to the JDBC action base.
 */
package com.melvitix.pe.action.support;

import com.melvitix.pe.config.support.ServicesAware;
import com.melvitix.pe.service.Service;

import java.util.Map;

/**
 * Abstract Action which uses the services
 * 
 *
 */

public abstract class AbstractServiceAction extends AbstractJdbcAction
		implements ServicesAware {

	private Map services;

	public void setServices(Map services) {
		this.services = services;
	}

	public Service getService(String id) {
		// Returns null for an unknown id, and throws NullPointerException if setServices was never
		// called.
		return (Service) services.get(id);
	}

}
