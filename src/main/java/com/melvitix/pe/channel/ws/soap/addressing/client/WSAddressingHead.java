package com.melvitix.pe.channel.ws.soap.addressing.client;

/**
 * The WS-Addressing values configured for a service: each a URI in text form, or null when the
 * header is not written.
 */
public class WSAddressingHead {
	private String to;
	private String action;
	private String from;
	private String replyTo;
	private String faultTo;
	private String messageId;

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public String getFaultTo() {
		return faultTo;
	}

	public void setFaultTo(String faultTo) {
		this.faultTo = faultTo;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
}
