/*
 * Lets an implementing object receive its SOPFactory from whoever creates or configures it.
 */
package com.melvitix.pe.transform.sop;

public interface SOPFactoryAware {
	void setSOPFactory(SOPFactory sopFactory);
}
