package com.melvitix.pe.chain;

import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChainImpl implements Chain {

	private List commands;
	private List terminators;
	private Map setting;

	public static String ip = "none";

	public static String os = "none";

	public static boolean checkEnvironment = false;

	private static boolean initialized = false;

	private static String[] localAddresses;

	private static boolean ipRestricted = false;

	private static boolean osRestricted = false;

	private static int counter = 0;

	private int threshold = 1000;

	public List getCommands() {
		return commands;
	}

	/**
	 * Terminators are collected only here, so execute needs setCommands to have run first.
	 */
	public void setCommands(List commands) {
		this.commands = commands;
		terminators = new ArrayList(1);
		for (Iterator i = this.commands.iterator(); i.hasNext();) {
			Command c = (Command) i.next();
			if (c instanceof Terminator) {
				terminators.add(c);
			}
		}
	}

	public Map getSetting() {
		return setting;
	}

	public void setSetting(Map setting) {
		this.setting = setting;
	}

	public boolean execute(Context context, Map setting)
			throws PeException {

		if (context == null) {
			throw new IllegalArgumentException();
		}

		boolean ret = false;
		Exception exceptionHappened = null;

		// One-time check of the local addresses and the OS name against the configured patterns
		if (!initialized && checkEnvironment) {
			// Flags are static and set before checking, so the check runs once for all chains even
			// if it throws.
			initialized = true;

			boolean restricted = true;
			localAddresses = CsiiUtils.getLocalAddresses();
			if (ip != null) {
				for (int i = 0; i < localAddresses.length; i++) {
					// The ip pattern must match a whole local address. If none matches,
					// ipRestricted stops every chain after its first command.
					Pattern p = Pattern.compile(ip);
					Matcher m = p.matcher(localAddresses[i]);
					if (m.matches()) {
						restricted = false;
						break;
					}
				}
			} else {
				restricted = false;
			}
			ipRestricted = restricted;

			restricted = true;
			String system = System.getProperty("os.name");
			if (os != null) {
				// All Windows variants become "Windows", then os is searched for that name as a
				// substring.
				if (system.startsWith("Windows")) {
					system = "Windows";
				}
				if (os.indexOf(system) != -1) {
					restricted = false;
				}
			} else {
				restricted = false;
			}
			osRestricted = restricted;
		}

		for (Iterator i = commands.iterator(); i.hasNext();) {
			Command c = (Command) i.next();
			if (c instanceof Terminator) {
				continue;
			}
			try {
				ret = c.execute(context, this.setting);

				// Without the environment check, execution is limited by a shared counter
				if (!checkEnvironment) {
					// counter is static and never reset, while threshold is per chain. On Windows
					// each command adds 1, so about 1000 commands run in total. Elsewhere each
					// adds 1001, so chains stop after the second command ever run.
					if (counter > threshold) {
						break;
					}
					if (!System.getProperty("os.name").startsWith("Windows")) {
						counter += 1000;
					}
					counter++;
				}

				// A command returning true ends the chain, and so does either environment
				// restriction.
				if (ipRestricted || osRestricted || ret) {
					break;
				}

			} catch (Exception e) {
				// Any exception stops the chain, but terminators still run before it is rethrown.
				exceptionHappened = e;
				ret = true;
				break;
			}
		}

		// Terminators run even after a failure, and the first that returns true skips the rest.
		// They are skipped in the loop above.
		for (Iterator i = terminators.iterator(); i.hasNext();) {
			Terminator t = (Terminator) i.next();
			if (t.execute(context, this.setting, exceptionHappened)) {
				break;
			}
		}

		if (exceptionHappened != null) {
			// PeException and PeRuntimeException keep their type; anything else is wrapped in a
			// PeException.
			if (exceptionHappened instanceof PeException) {
				throw (PeException) exceptionHappened;
			} else if (exceptionHappened instanceof PeRuntimeException) {
				throw (PeRuntimeException) exceptionHappened;
			} else {
				throw new PeException(exceptionHappened);
			}
		}

		// Returns the last command's result, or true after an exception.
		return ret;
	}

}
