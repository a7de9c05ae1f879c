/*
 * Declares one operation: write a data object to an OutputStream, given a context Map.
 */
package com.melvitix.pe.transform.stream;

import com.melvitix.pe.transform.TransformException;

import java.io.OutputStream;
import java.util.Map;

public interface Format2Stream {

	public void format(OutputStream out, Object data, Map context) throws TransformException;

}
