package com.melvitix.pe.core;

/**
 * Checked exception that carries a message key and arguments for localized error text; the
 * checked twin of PeRuntimeException.
 */
public class PeException extends Exception implements Messageable {

	private MessageSupport messageSupport = new MessageSupport();

	/**
	 * Used whenever no key, or a blank one, is given.
	 */
	private static final String DEFAULT_MESSAGE_KEY = "pe.error.undefined";

	public PeException() {
		super("");
		messageSupport.setMessageKey(DEFAULT_MESSAGE_KEY);
	}

	public PeException(String msg) {
		super(msg);
		setKey(msg);
	}

	public PeException(String msg, Object[] args) {
		super(msg);
		setKey(msg);
		messageSupport.setArgs(args);
	}

	public PeException(String msg, Throwable e) {
		super(msg, e);
		setKey(msg);
	}

	public PeException(String msg, Throwable e, Object[] args) {
		super(msg, e);
		setKey(msg);
		messageSupport.setArgs(args);
	}

	public PeException(Throwable cause) {
		super("", cause);
		messageSupport.setMessageKey(DEFAULT_MESSAGE_KEY);
	}

	private void setKey(String msg) {
		if (msg == null || msg.trim().length() == 0)
			msg = DEFAULT_MESSAGE_KEY;
		messageSupport.setMessageKey(msg);
	}

	public boolean hasDefaultMessage() {
		return messageSupport.hasDefaultMessage();
	}

	public void setDefaultMessage(String defaultMessage) {
		messageSupport.setDefaultMessage(defaultMessage);
	}

	/**
	 * With no default message set, builds a diagnostic string of class, key, args and cause.
	 */
	public String getDefaultMessage() {
		String msg = messageSupport.getDefaultMessage();
		if (msg != null)
			return msg;
		StringBuffer msgBuf = new StringBuffer(getClass().getName()).append(
				" MessageCode: ").append(getMessageKey());
		Object[] args = messageSupport.getArgs();
		if (args != null) {
			msgBuf.append(" Args: ");
			for (int i = 0; i < args.length; i++)
				msgBuf.append(args[i]).append(" ");
		}
		if (getCause() != null)
			msgBuf.append(" nested exception is: ").append(getCause());
		return msgBuf.toString();
	}

	public String getMessageKey() {
		return messageSupport.getMessageKey();
	}

	public Object[] getArgs() {
		return messageSupport.getArgs();
	}

	public void setArgs(Object[] args) {
		messageSupport.setArgs(args);
	}
}
