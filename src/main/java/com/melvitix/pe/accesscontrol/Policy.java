/*
 * Access check run against a request context: permit returns normally to allow and throws to
 * refuse, and each policy holds a settings map set through its setter.
 */
package com.melvitix.pe.accesscontrol;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.Map;

public interface Policy {
	public void permit(Context context) throws PeException;

	public abstract Map getSetting();

	public abstract void setSetting(Map setting);
}
