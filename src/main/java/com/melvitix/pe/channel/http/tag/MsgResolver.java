/*
 * Contract for producing a message string from a context, an input and an extra object.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.core.Context;

public interface MsgResolver {
	String getMessage(Context context, Object input, Object extra);
	boolean isConvert();
}
