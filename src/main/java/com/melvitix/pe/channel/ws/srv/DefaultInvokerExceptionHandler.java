/*
 * Exception handler for the invoker that writes an error code and a localised message into the
 * context instead of rethrowing. The code starts as the exception's class name, or the cause's
 * class name for a PeException or PeRuntimeException. A Messageable exception can replace the code
 * with its message key and supply arguments; the first argument is translated as a field name. The
 * message is looked up in the application context with the context's locale, falling back to the
 * code itself. The code is then optionally remapped through messageCodeMapping, and both values
 * are stored under errorCodeName and errorMsgName.
 */
package com.melvitix.pe.channel.ws.srv;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.Messageable;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Invoker
 */
public class DefaultInvokerExceptionHandler implements InvokerExceptionHandler,
		ApplicationContextAware {
	private String errorCodeName = "errorCode";
	private String errorMsgName = "errorMsg";
	private ApplicationContext ctx;
	/**
	 * Maps resolved message codes to external codes. When the map is set, a code with no entry
	 * becomes defaultMappingCode if that is set, and otherwise stays as it is.
	 */
	private Map messageCodeMapping;
	private String defaultMappingCode;

	private static Log log = LogFactory.getLog("exceptionHandler");

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		ctx = applicationContext;
	}

	/**
	 * errorCode key
	 * 
	 * @param errorCodeName
	 */
	public void setErrorCodeName(String errorCodeName) {
		this.errorCodeName = errorCodeName;
	}

	/**
	 * errorMsg key
	 * 
	 * @param errorMsgName
	 */
	public void setErrorMsgName(String errorMsgName) {
		this.errorMsgName = errorMsgName;
	}

	/**
	 * Msgcode Mapping.
	 * 
	 * @param mapping
	 */
	public void setMessageCodeMapping(Map mapping) {
		this.messageCodeMapping = mapping;
	}

	public void setDefaultMappingCode(String code) {
		defaultMappingCode = code;
	}

	public void handleException(Exception t, Context context) {
		log.error("ws handle exception", t);
		resolveRejectMessages(ctx, t, context);
	}

	private String getDefaultMessageCode(Exception ex) {
		Throwable t = ex;

		if ((ex instanceof PeException) || (ex instanceof PeRuntimeException)) {
			// The check against ex itself keeps an exception that names itself as its cause from
			// being unwrapped.
			if ((ex.getCause() != null) && (ex.getCause() != ex)) {
				t = ex.getCause();
			}
		}

		return t.getClass().getName();
	}

	protected void resolveRejectMessages(ApplicationContext applContext,
			Exception ex, Context context) {
		String messageCode = getDefaultMessageCode(ex);
		String message = null;
		try {
			Object[] args = null;
			if (ex instanceof Messageable) {
				Messageable exm = (Messageable) ex;
				if (exm.getMessageKey() != null) {
					messageCode = exm.getMessageKey();
				}
				args = exm.getArgs();
				// Only the first argument is treated as a field path. If translation fails, for
				// example on a non-numeric index, it is left unchanged.
				if ((args != null) && (args.length >= 1)) {
					try {
						args[0] = translateFieldName(applContext,
								args[0].toString(), context);
					} catch (Exception e) {
					}
				}
			}
			try {
				message = getMessage(applContext, messageCode, args, context);
			} catch (Exception eee) {
				// This lookup has no default, so it throws when no message exists for the code,
				// and the raw code then becomes the message.
				message = messageCode;
			}
		} catch (Exception ee) {
			message = messageCode;
		}

		// Remapping comes after the message lookup, so the message is always resolved from the
		// unmapped code.
		if (this.messageCodeMapping != null) {
			String mappedMessageCode = (String) this.messageCodeMapping
					.get(messageCode);
			if (mappedMessageCode != null) {
				messageCode = mappedMessageCode;
			} else if (this.defaultMappingCode != null) {
				messageCode = this.defaultMappingCode;
			}
		}
		context.setData(errorCodeName, messageCode);
		context.setData(errorMsgName, message);
	}

	protected String translateFieldName(ApplicationContext applContext,
			String word, Context context) {
		// Handles indexed paths: the part before '[' is translated, the index is shown one-based
		// between the "[" and "]" messages, and the part after "]." is translated recursively.
		// With no messages defined, "items[2].name" gives "No." + "3" + "Record" + "items" + " " +
		// "name" = "No.3Recorditems name".
		int offset = word.indexOf('[');
		// When there is no '[', or it is at position 0, the whole word falls through to a plain
		// lookup.
		if (offset > 0) {
			String prefixName = word.substring(0, offset);
			String translation = getMessage(applContext, prefixName, null,
					prefixName, context);

			String prefix = applContext.getMessage("[", null, "No.",
					context.getLocale());
			String suffix = applContext.getMessage("]", null, "Record",
					context.getLocale());
			String dot = applContext.getMessage(".", null, " ",
					context.getLocale());

			int offset2 = word.indexOf(']');
			// When there is no ']' after the '[', the translated prefix is followed by the rest of
			// the word unchanged.
			if ((offset2 <= 0) || (offset2 <= offset)) {
				return (new StringBuffer(translation)).append(word.substring(offset))
						.toString();
			}

			// True only when ']' is the last character, so there is no nested part: "items[0]"
			// gives prefix + "1" + suffix + translation.
			if (offset2 + 2 > word.length()) {
				return (new StringBuffer(prefix))
						.append(Integer
								.parseInt(word.substring(offset + 1, offset2)) + 1)
						.append(suffix)
						.append(translation).toString();
			}

			return (new StringBuffer(prefix))
					.append(Integer
							.parseInt(word.substring(offset + 1, offset2)) + 1)
					.append(suffix)
					.append(translation)
					.append(dot)
					.append(translateFieldName(applContext,
							word.substring(offset2 + 2), context)).toString();
		}

		return getFieldNameMessage(applContext, word, context);
	}

	protected String getFieldNameMessage(ApplicationContext applContext,
			String id, Context context) {
		// The id itself is the default, so an unknown field name is returned as given.
		return applContext.getMessage(id, null, id, context.getLocale());
	}

	protected String getMessage(ApplicationContext applContext, String id,
			Object[] args, String defaultValue, Context context) {
		return applContext.getMessage(id, args, defaultValue,
				context.getLocale());
	}

	protected String getMessage(ApplicationContext applContext, String id,
			Object[] args, Context context) {
		return applContext.getMessage(id, args, context.getLocale());
	}
}
