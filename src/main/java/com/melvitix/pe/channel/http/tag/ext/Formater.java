/*
 * Single-method contract that turns any object into its formatted text.
 */
package com.melvitix.pe.channel.http.tag.ext;

public interface Formater {
	public String format(Object obj);
}
