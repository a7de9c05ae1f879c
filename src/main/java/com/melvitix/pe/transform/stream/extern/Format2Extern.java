/*
 * Contract for writing any data object to an output stream, failing with TransformException.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.transform.TransformException;

import java.io.OutputStream;

public interface Format2Extern {
	public void format(Object data, OutputStream out) throws TransformException;
}
