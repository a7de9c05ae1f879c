/*
 * Handles one request per call to handle. A subclass reads the channel, an optional transformer
 * reshapes the input, which must be a Map, and handleInternal resolves an identity, builds a
 * Context, settles the user and runs the core controller. A failure inside the controller step
 * becomes MessageCode and ErrorMessage entries in the context's data map, and that map is still
 * written back as the reply. A failure while reading, transforming or building the context instead
 * produces a default error map, which is passed to writeChannelForException. Collaborators and
 * error settings are injected through setters, and the application context supplies message
 * lookup.
 */
package com.melvitix.pe.channel.stream;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.CoreController;
import com.melvitix.pe.core.LoggingInterceptor;
import com.melvitix.pe.core.MessageSourceWrapper;
import com.melvitix.pe.core.Messageable;
import com.melvitix.pe.core.User;
import com.melvitix.pe.core.UserManager;
import com.melvitix.pe.core.ValidationMessage;
import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.comm.Handler;
import com.melvitix.pe.service.session.SessionManager;
import com.melvitix.pe.transform.object.ObjectTransformer;
import com.melvitix.pe.validation.ValidationException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.MessageSource;

public abstract class AbstractBaseHandler implements Handler, ApplicationContextAware{

	protected Log log = LogFactory.getLog(getClass());

	protected ApplicationContext appContext;

	private String sessionIdName = "SessionId";

	private SessionManager sessionManager;

	private IdentityResolver identityResolver;

	private CoreController coreController;

	/**
	 * Maps a resolved message code to the code written as MessageCode. A code with no entry falls
	 * back to defaultMappingCode when that is set, otherwise it stays unchanged.
	 */
	protected Map messageCodeMapping;

	protected String defaultMappingCode;

	/**
	 * Not read in this class; AbstractDefaultHandler checks it before logging a broken connection.
	 */
	protected boolean debug = false;

	/**
	 * Byte limit for the error text, measured in errorMessageEncoding; 0 or less turns truncation
	 * off.
	 */
	protected int maxErrorMessageLength = 0;

	protected String errorMessageEncoding = "UTF-8";

	/**
	 * Message code used for every failure caught in handle, whatever the exception is.
	 */
	private String defaultErrorRejectCode = "AbstractHandler.parse_or_handle_fail";

	private ObjectTransformer incomeObjectTransformer;

	private ObjectTransformer returnObjectTransformer;

	private UserManager userManager;

	protected abstract Object readChannel(Channel channel) throws Exception;

	protected abstract void writeChannel(Channel channel, Object writeObject, Context context) throws Exception;

	protected abstract void writeChannelForException(Channel channel, Exception e, Map errorMap) throws Exception;

	/**
	 * Final, so subclasses cannot change this order: read, transform, process, then write.
	 */
	public final void handle(Channel channel) throws Exception {
		InnerResult result = null;
		try {
			Object inObject = readChannel(channel);
			if (log.isDebugEnabled()) {
				log.debug("input-> "+inObject);
			}
			// A null read ends the call without any reply.
			if (inObject == null) {
				return;
			}
			if (incomeObjectTransformer != null) {
				inObject = incomeObjectTransformer.format(inObject, null);
				if (log.isDebugEnabled()) {
					log.debug("after income object transformer input-> "+inObject);
				}
			}
			// Exceptions thrown here land in the catch below, including a ClassCastException when
			// the input is not a Map. Core controller exceptions do not, because handleInternal
			// catches them itself.
			result = handleInternal(channel, inObject);
		} catch (Exception e) {
			// resolveDefaultErrorMessage can itself throw, for example on an unsupported
			// errorMessageEncoding, and then the exception leaves handle with nothing written.
			Map errorMap = resolveDefaultErrorMessage(e);
			
			writeChannelForException(channel, e, errorMap);
			return;
		}
		// A null result ends the call with nothing written.
		if (result == null) {
			return;
		}
		// Writing sits outside the try, so an exception from writeChannel propagates to the caller
		// instead of producing an error reply.
		writeChannel(result.channel, result.writeObject, result.context);
	}

	protected abstract Context createContext(String name, Map data, String sessionId, SessionManager sessionManager, Channel channel);

	/**
	 * Carries the channel, output map and context out of handleInternal, so the write happens
	 * after the try block in handle.
	 */
	class InnerResult {
		private Channel channel;

		private Object writeObject;

		private Context context;

		InnerResult(Channel channel, Object writeObject, Context context) {
			this.channel = channel;
			this.writeObject = writeObject;
			this.context = context;
		}
	}

	private InnerResult handleInternal(Channel channel, Object inData) throws Exception {
		Map input = (Map) inData;
		// A null identity means no context is built and no reply is written.
		String id = getIdentityResolver().getIdentity(input);
		if (id == null) {
			log.error("can't resolve id.");
			return null;
		}
		// The same key names the session id in the request and in the reply.
		String sessionId = (String) input.get(sessionIdName);
		Context context = createContext(id, input, sessionId, sessionManager, channel);
		User user = context.getUser();
		// A user flagged as logged out is dropped from the context, and its session is invalidated
		// before any login below is tried.
		if (user != null) {
			if (user.isLogout()) {
				context.setUser(null);
				if (sessionManager != null) {

					try {
						sessionManager.getSession(sessionId).invalidate();
					} catch (java.lang.NullPointerException e) {
						// 会话可能已不存在，忽略
					}
				}
			}
		}
		try {
			// When a user manager is set and finds a user for this request, that user must
			// authenticate. On failure it throws ValidationException with code
			// validation.login_failed, which the catch below turns into reply data like any
			// controller failure.
			if (userManager != null) {
				User user1 = userManager.getUser(context);
				if (user1 != null) {
					if (!userManager.authenticate(user1, context)) {
						throw new ValidationException("validation.login_failed");
					}

					userManager.initUser(user1, context);
					context.setUser(user1);
				}
			}

			coreController.execute(context);
		} catch (Exception e) {
			// ValidationMessage failures are logged only at debug level; all others are logged at
			// error level.
			if (e instanceof ValidationMessage) {
				if (log.isDebugEnabled()) {
					log.debug("exec_core_controller_failed:", e);
				}
			} else {
				log.error("exec_core_controller_failed:", e);
			}
			LoggingInterceptor.cleanUp();
			// Marks the context with state 99999 and adds the error entries to its data map, so
			// the reply below still goes out.
			context.setState(99999);
			resolverMessages(context, e);
		}
		// State -1 yields no reply at all.
		if (context.getState() == -1) {
			return null;
		}
		Map ret = context.getDataMap();
		// Copies the context's current session id into the reply under sessionIdName; a null id
		// adds nothing.
		if(context.getSessionId() != null) {
			ret.put(sessionIdName, context.getSessionId());
		}
		if (log.isDebugEnabled()) {
			log.debug("output-> "+ret);
		}
		// A failing return transformer drops the reply: the error is logged and nothing is
		// written.
		try {
			if (returnObjectTransformer != null) {
				ret = (Map) returnObjectTransformer.format(ret, input);
				if (log.isDebugEnabled()) {
					log.debug("after return object transformer output-> "+ret);
				}
			}
		} catch (Exception e1) {
			log.error("returnObjectTransformer fail: ", e1);
			return null;
		}
		
		return new InnerResult(channel, ret, context);
	}

	/**
	 * Returns the handler's application context. When the transaction config carries its own
	 * application context, it returns a MessageSourceWrapper built over both instead.
	 */
	protected MessageSource getMessageSource(Context context) {
		Object appContext = getAppContext();
		if(context!=null && context.getTransactionConfig()!=null 
				&& context.getTransactionConfig().getApplicationContext()!= null) {
			appContext = new MessageSourceWrapper(getAppContext(),context.getTransactionConfig().getApplicationContext());
		}
		
		return (MessageSource) appContext;
	}
	/**
	 * Fills the context's data map with ExceptionName, _ExceptionObject, optional ExceptionArg0
	 * and ExceptionArgs, MessageCode and ErrorMessage.
	 */
	protected void resolverMessages(Context context, Exception ex) {
		String messageCode = ex.getMessage();
		context.setData("ExceptionName", ex.getClass().getName());
		context.setData("_ExceptionObject", ex);
		MessageSource messageSource = getMessageSource(context);
		String message;
		try {
			Object[] args = null;
			String defaultMsg = ex.getMessage();
			// A Messageable exception replaces the code with its message key when one is present,
			// and supplies the default text and the arguments.
			if (ex instanceof Messageable) {
				Messageable exm = (Messageable) ex;
				if (exm.getMessageKey() != null) {
					messageCode = exm.getMessageKey();
				}
				defaultMsg = exm.getDefaultMessage();
				args = exm.getArgs();
				if(args!=null && args.length>=1) {
					try {
						// The first argument is itself treated as a message code and translated;
						// if that lookup fails, it stays as it is.
						args[0] = messageSource.getMessage(args[0].toString(),null,context.getLocale());
					}catch(Exception e) {
						
					}
				}
			}
			if(args!=null && args.length>=1) {
				context.setData("ExceptionArg0",args[0]);
				context.setData("ExceptionArgs",args);
			}
			// Any lookup failure leaves the raw code as the message text.
			message = messageSource.getMessage(messageCode, args, defaultMsg, context.getLocale());
		} catch (Exception ee) {
			message = messageCode;
		}

		// Mapping runs after the text lookup, so ErrorMessage comes from the original code while
		// MessageCode may be remapped. For example, with a mapping of validation.login_failed to
		// E01, MessageCode becomes E01.
		if (messageCodeMapping != null) {
			String mappedMessageCode = (String) messageCodeMapping.get(messageCode);
			if (mappedMessageCode != null) {
				messageCode = mappedMessageCode;
			} else if (defaultMappingCode != null) {
				messageCode = defaultMappingCode;
			}
		}
		context.setData("MessageCode", messageCode);

		// Keeps only the first maxErrorMessageLength bytes: with a limit of 10 and a 14-byte
		// message, bytes 0 to 9 are decoded back into the message. If encoding fails, the message
		// becomes the possibly mapped code.
		if (maxErrorMessageLength > 0) {
			try {
				if (message.getBytes(errorMessageEncoding).length > maxErrorMessageLength) {
					byte[] tmpBytes = message.getBytes(errorMessageEncoding);
					message = new String(tmpBytes, 0, maxErrorMessageLength, errorMessageEncoding);
				}
			} catch (Exception e) {
				message = messageCode;
			}
		}
		context.setData("ErrorMessage", message);
	}
	
	/**
	 * Builds the error map for failures caught in handle. The exception contributes only its class
	 * name and object; the code and text always come from defaultErrorRejectCode.
	 */
	@SuppressWarnings("unchecked")
	protected Map resolveDefaultErrorMessage(Exception e) throws Exception{
		Map errorMap = new HashMap();
		errorMap.put("ExceptionName", e.getClass().getName());
		errorMap.put("_ExceptionObject", e);
		String messageCode = defaultErrorRejectCode;
		
		if (messageCodeMapping != null) {
			String mappedMessageCode = (String) messageCodeMapping.get(defaultErrorRejectCode);
			if (mappedMessageCode != null) {
				messageCode = mappedMessageCode;
			} else if (defaultMappingCode != null) {
				messageCode = defaultMappingCode;
			}
		}
		errorMap.put("MessageCode", messageCode);
		
		// Lookup uses the handler's own application context and the JVM default locale, with the
		// code itself as the fallback text.
		String message = getAppContext().getMessage(defaultErrorRejectCode, null,defaultErrorRejectCode,Locale.getDefault());
		
		// Same byte truncation as in resolverMessages, but an encoding failure here is not caught
		// and propagates.
		if (maxErrorMessageLength > 0) {
			if ((message.getBytes(errorMessageEncoding).length > maxErrorMessageLength)) {
				byte[] tmpBytes = message.getBytes(errorMessageEncoding);
				message = new String(tmpBytes, 0, maxErrorMessageLength, errorMessageEncoding);
			}
		}
		errorMap.put("ErrorMessage",message);
		return errorMap;
	}

	/**
	 * Called by Spring with the owning application context; setAppContext writes the same field.
	 */
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		appContext = applicationContext;
	}

	public void setSessionIdName(String sessionIdName) {
		this.sessionIdName = sessionIdName;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public void setCoreController(CoreController controller) {
		coreController = controller;
	}

	public IdentityResolver getIdentityResolver() {
		return identityResolver;
	}

	public void setIdentityResolver(IdentityResolver resolver) {
		identityResolver = resolver;
	}

	public ApplicationContext getAppContext() {
		return appContext;
	}

	public CoreController getCoreController() {
		return coreController;
	}

	public String getSessionIdName() {
		return sessionIdName;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public void setAppContext(ApplicationContext context) {
		appContext = context;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setMessageCodeMapping(Map messageCodeMapping) {
		this.messageCodeMapping = messageCodeMapping;
	}

	public void setMaxErrorMessageLength(int maxErrorMessageLength) {
		this.maxErrorMessageLength = maxErrorMessageLength;
	}

	public void setErrorMessageEncoding(String errorMessageEncoding) {
		this.errorMessageEncoding = errorMessageEncoding;
	}

	public void setDefaultMappingCode(String defaultMappingCode) {
		this.defaultMappingCode = defaultMappingCode;
	}

	public void setIncomeObjectTransformer(ObjectTransformer incomeObjectTransformer) {
		this.incomeObjectTransformer = incomeObjectTransformer;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setReturnObjectTransformer(ObjectTransformer returnObjectTransformer) {
		this.returnObjectTransformer = returnObjectTransformer;
	}

	public void setDefaultErrorRejectCode(String defaultErrorRejectCode) {
		this.defaultErrorRejectCode = defaultErrorRejectCode;
	}
}
