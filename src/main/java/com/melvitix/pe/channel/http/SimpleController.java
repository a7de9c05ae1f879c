package com.melvitix.pe.channel.http;

import com.melvitix.pe.core.CoreController;
import com.melvitix.pe.core.OriginalDataInterface;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.validation.ValidationException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.util.UrlPathHelper;

/**
 * Resolves the transaction id from the request path, runs the transaction
 * through the core controller and picks the view from the transaction's
 * http channel configuration.
 */
public class SimpleController extends ApplicationObjectSupport implements Controller {
	/** Logger available to subclasses */
	protected final Log logger = LogFactory.getLog(getClass());

	//components
	private UrlPathHelper urlPathHelper = new UrlPathHelper();
	private CoreController coreController;

	//parameters
	private String pattern;
	private int index;
	private Pattern compiledPattern;
	private String defaultErrorViewName;
	private String viewNameVariableName;

	private LocaleResolver localeResolver;

	/**
	 * This one set is passed to every LocalServletContext this controller creates.
	 * setStreamMIMETypes adds to it and never replaces it.
	 */
	private Set streamMimeTypes = new HashSet();

	/**
	 * PeException messages are looked up in the application context by key, args and default
	 * message, in the locale from getLocaleResolver(). If the lookup throws, the exception's own
	 * message is used. Any other exception is shown by its toString().
	 */
	private String resolveErrorMessage(Exception e, HttpServletRequest req) {
		if (e instanceof PeException) {
			PeException pe = (PeException) e;
			Locale locale = getLocaleResolver().resolveLocale(req);

			try {
				return getApplicationContext().getMessage(
					pe.getMessageKey(),
					pe.getArgs(),
					pe.getDefaultMessage(),
					locale);
			} catch (Exception ee) {
				return pe.getMessage();
			}
		} else {
			return e.toString();
		}
	}

	/**
	 * Executes the transaction addressed by the request path and returns
	 * the view configured for its resulting state, or an error view.
	 */
	public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse res)
		throws ServletException,
			IOException {
		//parse transaction id
		String safePath = urlPathHelper.getLookupPathForRequest(req);
		logger.info(safePath);

		// Splits the lookup path on the configured pattern and takes the piece at index. For
		// example, pattern "/" on "/acct/query.do" gives ["", "acct", "query.do"], so index 1
		// yields "acct". setPattern must run before the first request. An index past the last
		// piece throws ArrayIndexOutOfBoundsException before any transaction runs.
		String transactionId = compiledPattern.split(safePath)[index];

		// The locale comes from the resolver the dispatcher bound to the request. The
		// localeResolver property of this controller serves only error message lookup.
		Locale locale = RequestContextUtils.getLocaleResolver(req).resolveLocale(req);

		LocalServletContext context =
			new LocalServletContext(transactionId, req, locale, streamMimeTypes, res);

		try {
			coreController.execute(context);
		} catch (Exception e) {
			logger.error(e);

			// A validation failure re-renders the view named in the context under
			// viewNameVariableName. It uses the originally submitted data plus "validationerror".
			// If that entry is absent, the general error path below applies. The context must
			// implement OriginalDataInterface.
			if (e instanceof ValidationException) {
				String viewName = (String) context.getData(getViewNameVariableName());

				if (viewName != null) {
					Map data = ((OriginalDataInterface) context).getOriginalData();
					data.put("validationerror", resolveErrorMessage(e, req));

					return new ModelAndView(viewName, data);
				}

			}

			//error
			//	try to get web channel
			String viewName = getDefaultErrorViewName();

			// The transaction config is null when the failure happened before the transaction was
			// found. The default error view is then kept. Otherwise a "fail" entry in the http
			// channel overrides it.
			if (context.getTransactionConfig() != null) {
				Map channelConfig =
					(Map) context.getTransactionConfig().getChannels().get("http");

				String _viewName =
					channelConfig == null ? null : (String) channelConfig.get("fail");

				if (_viewName != null) {
					viewName = _viewName;
				}
			}

			String errorMessage = resolveErrorMessage(e, req);

			return new ModelAndView(viewName, "errormessage", errorMessage);
		}

		// Any failure while choosing the view, such as a missing http channel, falls back to the
		// default error view with the resolved message.
		try {
			Map channelConfig =
				(Map) context.getTransactionConfig().getChannels().get("http");

			String viewName = null;

			int state = context.getState();

			// State 0 maps to "success" and 99999 to "error". Any other state n maps to "success"
			// followed by n, so state 2 looks up "success2".
			switch (state) {
				case 0 :
					viewName = (String) channelConfig.get("success");

					break;

				case 99999 :
					viewName = (String) channelConfig.get("error");

					break;

				default :
					viewName =
						(String) channelConfig.get("success" + String.valueOf(state));
			}

			return new ModelAndView(viewName, context.getDataMap());
		} catch (Exception e) {
			//error
			String viewName = getDefaultErrorViewName();

			String errorMessage = resolveErrorMessage(e, req);

			return new ModelAndView(viewName, "errormessage", errorMessage);
		}
	}

	/**
	 * Returns the coreController.
	 * @return CoreController
	 */
	public CoreController getCoreController() {
		return coreController;
	}

	/**
	 * Sets the coreController.
	 * @param coreController The coreController to set
	 */
	public void setCoreController(CoreController coreController) {
		this.coreController = coreController;
	}

	/**
	 * Returns the index.
	 * @return int
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Returns the pattern.
	 * @return String
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * Sets the index.
	 * @param index The index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Sets the pattern.
	 * @param pattern The pattern to set
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
		// The pattern is compiled once, when set. An invalid expression fails configuration with
		// PatternSyntaxException rather than failing per request.
		compiledPattern = Pattern.compile(this.pattern);
	}

	/**
	 * Returns the defaultErrorViewName.
	 * @return String
	 */
	public String getDefaultErrorViewName() {
		return defaultErrorViewName;
	}

	/**
	 * Sets the defaultErrorViewName.
	 * @param defaultErrorViewName The defaultErrorViewName to set
	 */
	public void setDefaultErrorViewName(String defaultErrorViewName) {
		this.defaultErrorViewName = defaultErrorViewName;
	}

	/**
	 * Returns the localeResolver.
	 * @return LocaleResolver
	 */
	public LocaleResolver getLocaleResolver() {
		// Defaults lazily to the Accept-Language header when no resolver was configured.
		if (localeResolver == null) {
			localeResolver = new AcceptHeaderLocaleResolver();
		}
		return localeResolver;
	}

	/**
	 * Sets the localeResolver.
	 * @param localeResolver The localeResolver to set
	 */
	public void setLocaleResolver(LocaleResolver localeResolver) {
		this.localeResolver = localeResolver;
	}

	/**
	 * get viewName Variable name
	 * @return the viewName variable name
	 */
	public String getViewNameVariableName() {
		return viewNameVariableName;
	}

	/**
	 * set viewName Variable name
	 *
	 * @param string
	 */
	public void setViewNameVariableName(String string) {
		viewNameVariableName = string;
	}

	/**
	 * Sets the streamMIMETypes.
	 * 
	 * @param mimeTypes
	 *            The streamMIMETypes to set
	 */
	public void setStreamMIMETypes(Set mimeTypes) {
		// Null is ignored, and repeated calls accumulate types.
		if (mimeTypes != null) {
			streamMimeTypes.addAll(mimeTypes);
		}
	}

}
