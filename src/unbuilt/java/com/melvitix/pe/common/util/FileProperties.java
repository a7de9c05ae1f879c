package com.melvitix.pe.common.util;

import com.melvitix.pe.core.PeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FileProperties extends Properties {
	/**
	 * Creates an empty property list with no default values.
	 */
	public FileProperties() {
	}

	/**
	 * Creates a property list loaded from the named class-path resource.
	 */
	public FileProperties(String name) {
		try {
			// A name without a leading "/" resolves against this class's package. A missing
			// resource yields null, load then throws, and the error is printed, leaving the list
			// empty.
			InputStream in = getClass().getResourceAsStream(name);
			try {
				load(in);
			} finally {
				if (in != null)
					in.close();
			}
		} catch (Exception e) {
			System.err.println("Exception in FileProperties(String): "
					+ e.toString() + " for filename=" + name);
		}
	}

	/**
	 * Creates an empty property list with the specified defaults.
	 * 
	 * @param defaults
	 *            the defaults.
	 */
	public FileProperties(Properties defaults) {
		super(defaults);
	}

	/**
	 * Loads properties from an XML file.
	 * 
	 * @param in
	 *            input stream containing the XML properties.
	 * @exception IOException
	 *                if an error occurs when reading from the input stream.
	 */
	public synchronized void loadXML(InputStream in) throws IOException, PeException {
		// Fails fast on a missing resource instead of inside XMLUtils.
		if (in == null)
			throw new NullPointerException();
		XMLUtils.loadXml(this, in);
	}

	/**
	 * Loads properties from an XML file.
	 * 
	 * @param name
	 *            the resource name.
	 * @exception IOException
	 *                if an error occurs when closing the resource.
	 */
	public void loadXML(String name) throws IOException, PeException {
		InputStream in = getClass().getResourceAsStream(name);
		// Every failure, including the null stream, is only printed; IOException can still come
		// from close().
		try {
			  loadXML(in);
		} catch (Exception e) {
				System.err.println("Exception in FileProperties(String): "
						+ e.toString() + " for filename=" + name);
			} finally {
			    // The stream is null when the resource was not found.
			    if (in != null)
				  in.close();
			}
	}
}
