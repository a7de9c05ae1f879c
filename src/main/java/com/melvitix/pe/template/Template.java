/*
 * Contract for a template that is both an Action and an Executable and carries three pieces of
 * configuration: a Chain, a map of actions and a settings map, which AbstractTemplate keeps in
 * plain fields.
 */
package com.melvitix.pe.template;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.action.Executable;
import com.melvitix.pe.chain.Chain;

import java.util.Map;

public interface Template extends Action, Executable {

	public abstract Chain getChain();

	public abstract void setChain(Chain chain);

	public abstract void setActions(Map actions);

	public abstract Map getActions();

	public abstract Map getSetting();

	public abstract void setSetting(Map setting);

}
