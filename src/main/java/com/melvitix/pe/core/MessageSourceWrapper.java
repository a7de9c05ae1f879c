package com.melvitix.pe.core;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;

/**
 * Resolves messages from a transaction's own context first, then from the main context.
 */
public class MessageSourceWrapper implements MessageSource {

	private MessageSource main;
	private MessageSource transaction;

	public MessageSourceWrapper(MessageSource main, MessageSource transaction) {
		this.main = main;
		this.transaction = transaction;
	}

	public String getMessage(String code, Object[] args, String defaultMessage, Locale locale) {
		String message = transaction.getMessage(code, args, null, locale);
		return message != null ? message : main.getMessage(code, args, defaultMessage, locale);
	}

	public String getMessage(String code, Object[] args, Locale locale) throws NoSuchMessageException {
		try {
			return transaction.getMessage(code, args, locale);
		} catch (NoSuchMessageException e) {
			return main.getMessage(code, args, locale);
		}
	}

	public String getMessage(MessageSourceResolvable resolvable, Locale locale) throws NoSuchMessageException {
		try {
			return transaction.getMessage(resolvable, locale);
		} catch (NoSuchMessageException e) {
			return main.getMessage(resolvable, locale);
		}
	}
}
