/*
 * Gives an object a settable payload of any type, and declares a shared key constant.
 */
package com.melvitix.pe.channel.ws;

public interface MessagePayloadAware {
	public static final String MESSAGE_ID = "_MessageId";
	public void setPayload(Object payload);
	public Object getPayload();
}
