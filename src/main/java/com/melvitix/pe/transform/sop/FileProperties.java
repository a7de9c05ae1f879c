/*
 * Loads a properties resource, looked up relative to this class, into itself; if loading throws,
 * the error is printed to stderr and the object keeps whatever was loaded.
 */
package com.melvitix.pe.transform.sop;

import java.io.InputStream;
import java.util.Properties;

public class FileProperties extends Properties {

	public FileProperties() {
	}
	public FileProperties(String filename){
		try {
			// A name without a leading slash resolves against this class's package.
			InputStream is = this.getClass().getResourceAsStream(filename);
			load(is);
			is.close();
		} catch (Exception e) {
			System.err.println("Exception in FileProperties(String): " + e.toString()
				 + " for filename=" + filename);
		}
	}


	public FileProperties(Properties arg0) {
		super(arg0);
	}

}
