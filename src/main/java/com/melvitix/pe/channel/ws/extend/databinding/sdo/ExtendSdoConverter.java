/*
 * Adds filling an existing SDO data object from a value to the base converter.
 */
package com.melvitix.pe.channel.ws.extend.databinding.sdo;

import com.melvitix.pe.channel.ws.databinding.sdo.SdoConverter;

import commonj.sdo.DataObject;

public interface ExtendSdoConverter extends SdoConverter {
	public void toSdo(DataObject dataObject, Object value);
}
