package com.melvitix.pe.config.support;

import java.util.Map;

/**
 * A bean that GeneralAwareProcessor gives the map of services.
 */
public interface ServicesAware {

	public void setServices(Map services);
}
