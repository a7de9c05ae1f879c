package com.melvitix.pe.config.support;

import java.util.Map;

/**
 * A bean that GeneralAwareProcessor gives the map of validators.
 */
public interface ValidatorsAware {

	public void setValidators(Map validators);
}
