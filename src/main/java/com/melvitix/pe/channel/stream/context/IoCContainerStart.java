/*
 * Starts the container from the command line. The optional first argument picks a mode, and
 * resolveConfig turns the classpath resource "config/pe-configs.xml" into a comma-separated list
 * of config locations. run then passes that list to Bootstrap and calls init. A missing or
 * unreadable config file surfaces as a PeRuntimeException.
 */
package com.melvitix.pe.channel.stream.context;

import com.melvitix.pe.common.util.FileProperties;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

public class IoCContainerStart {
	public static void main(String[] args) throws SecurityException,
			IllegalArgumentException, PeException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, IOException {
		IoCContainerStart ioc = new IoCContainerStart();
		if(args.length >= 1)
			ioc.run(args[0]);
		else
			ioc.run(null);
		
	}
	
	/**
	 * Builds the location list from an XML properties file. The mode's entry, or the one named by
	 * "CurrentMode" when mode is null, comes first; each listed module is then prepended, and
	 * "CommonConfig" is prepended last. For example, CurrentMode=dev, dev=a.xml, Modules="m1,m2",
	 * m1=x.xml, m2=y.xml and CommonConfig=c.xml give "c.xml, y.xml, x.xml, a.xml".
	 */
	private String resolveConfig(String mode, String cfgName) throws PeException, IOException {
		InputStream stream = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(cfgName);
		try {
			if (stream == null) {
				System.err.println("CSII PowerEngine can't find "
						+ cfgName);
				throw new PeRuntimeException("pe.cannot_load_peconfig",
						new Object[] { cfgName });
			}
			FileProperties props = new FileProperties();
			props.loadXML(stream);
			stream.close();
			
			
			String currentMode = (String)props.get("CurrentMode");
			// An explicit mode overrides "CurrentMode" only for the top-level file; recursive
			// lookups pass null and use each file's own setting.
			if(mode != null)
				currentMode = mode;

			System.out.println("Config: " + cfgName + " -> Current Mode is: " + currentMode);
			String contextConfigLocation = (String)props.get(currentMode);
			if(contextConfigLocation != null) {
				contextConfigLocation = contextConfigLocation.trim();
				// a leading '$' refers to another config file to resolve
				if(contextConfigLocation.length() > 0 && contextConfigLocation.charAt(0) == '$') {
					// The referenced file's whole resolved list, including its own modules and
					// common config, replaces this entry.
					contextConfigLocation = resolveConfig(null, contextConfigLocation.substring(1));
				}
			}
			else
				contextConfigLocation = "";

			String modulesStr = (String)props.get("Modules");
			if(modulesStr != null && modulesStr.trim().length() > 0) {
				String[] modules = modulesStr.split(",");
				for(int i=0; i<modules.length; i++) {
					// Blank module names, and modules whose own entry is missing or blank, are
					// skipped.
					if(modules[i].trim().length() > 0) {
						String moduleConfig = (String)props.get(modules[i].trim());
						if(moduleConfig != null && moduleConfig.trim().length() > 0) {
							if(contextConfigLocation.length() > 0)
								contextConfigLocation = moduleConfig + ", " + contextConfigLocation;
							else
								contextConfigLocation = moduleConfig;
						}
					}
				}
			}
			
			String commonConfig = (String)props.get("CommonConfig");
			if(commonConfig != null && commonConfig.trim().length() > 0) {
				if(contextConfigLocation.length() > 0)
					contextConfigLocation = commonConfig + ", " + contextConfigLocation;
				else
					contextConfigLocation = commonConfig;
			}
			return contextConfigLocation;
			
		} catch (Exception e) {
			throw new PeRuntimeException("pe.cannot_load_peconfig", e,
					new Object[] { cfgName });
		}
		finally {
			if(stream != null)
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	private void run(String mode)
			throws SecurityException, NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, PeException, IOException {
		String contextConfigLocation = resolveConfig(mode, "config/pe-configs.xml");
		
		System.out.println("Current contextConfigLocation is: " + contextConfigLocation);

		Bootstrap boot = new Bootstrap();
		boot.setContextConfigLocation(contextConfigLocation);
		boot.init();
		
		System.out.println("CSII PowerEngine IoC Container started.");
	}
}
