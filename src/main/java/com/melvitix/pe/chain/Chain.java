package com.melvitix.pe.chain;

import java.util.List;
import java.util.Map;

/**
 * A command that runs an ordered list of commands with one shared setting map.
 */
public interface Chain extends Command {

	public List getCommands();

	public void setCommands(List commands);

	public Map getSetting();

	public void setSetting(Map setting);
}
