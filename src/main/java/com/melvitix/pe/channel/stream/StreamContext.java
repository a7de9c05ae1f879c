/*
 * Builds the per-request context for the stream channel from a request map, a session id and
 * channel attributes. The constructor reads an optional "_locale" entry, looks up the session by
 * id and, when one is found, restores the user stored under "_USER". Later user changes and
 * session-attribute writes go through the session manager and create a session on demand, so
 * getSessionId can return a different id after construction.
 */
package com.melvitix.pe.channel.stream;

import com.melvitix.pe.core.AbstractContext;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.SessionUpdatableContext;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.core.TransactionConfigAware;
import com.melvitix.pe.core.User;
import com.melvitix.pe.service.session.Session;
import com.melvitix.pe.service.session.SessionManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamContext extends AbstractContext implements
		TransactionConfigAware, SessionUpdatableContext {

	private TransactionConfig transactionConfig;
	private ClientInfo clientInfo;
	private Map attributes;
	private Session session;
	private String sessionId;
	private SessionManager sessionManager;
	private Locale locale;

	/**
	 * Accepts only a lowercase two-letter language, an underscore and an uppercase two-letter
	 * country: "en_US" gives language "en" and country "US", while "en" or "EN_us" is rejected.
	 */
	private static Pattern localePattern = Pattern
			.compile("^([a-z]{2})_([A-Z]{2})$");

	public StreamContext(String transactionId, Map request, String sessionId,
			SessionManager sessionManager, ClientInfo clientInfo,
			Map attributes) {
		super(transactionId);
		this.setDataMap(request);
		String localeName = (String) request.get("_locale");
		if (localeName != null) {
			Matcher m = localePattern.matcher(localeName);
			if (!m.matches()) {
				throw new PeRuntimeException("pe.streamcontext.invalid_locale");
			}
			String lang = m.group(1);
			String country = m.group(2);
			this.locale = new Locale(lang, country);
		}
		this.clientInfo = clientInfo;
		this.sessionManager = sessionManager;
		// sessionId is kept only when the manager returns a session for it; an unknown id leaves
		// both session and sessionId null.
		if (sessionId != null && sessionManager != null) {
			this.session = sessionManager.getSession(sessionId);
			if (this.session != null)
				this.sessionId = sessionId;
		}
		// A failure while reading or casting the stored user is printed and ignored, so the
		// context is still built, just without a user.
		try {
			if (this.session != null) {
				User user = (User) this.session.getAttribute("_USER");
				super.setUser(user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null attributes become an empty map, so getRequestAttribute can look up without a null
		// check.
		if (attributes != null) {
			this.attributes = attributes;
		} else {
			this.attributes = new HashMap(1);
		}
	}

	public ClientInfo getClientInfo() {
		return clientInfo;
	}

	public TransactionConfig getTransactionConfig() {
		return transactionConfig;
	}

	public Object getSessionAttribute(String name) {
		if (session != null)
			return session.getAttribute(name);
		return null;
	}

	public Object getRequestAttribute(String name) {
		return attributes.get(name);
	}

	public void setTransactionConfig(TransactionConfig transactionConfig) {
		this.transactionConfig = transactionConfig;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setUser(User user) {
		// This is an identity comparison: passing the same user object again keeps the current
		// session, but an equal yet distinct object still gets a new one.
		if (user == super.getUser())
			return;
		if (sessionManager != null) {
			// a changed user always gets a fresh session
			if (session == null) {
				session = sessionManager.newSession();
				sessionId = session.getId();
			} else {
				session.invalidate();
				session = sessionManager.newSession();
				sessionId = session.getId();
			}
			if (user != null)
				session.setAttribute("_USER", user);
			else {
				session.removeAttribute("_USER");
			}
		}
		// Without a session manager, only the inherited user changes and no session is touched.
		super.setUser(user);
	}

	public Map getDataMap() {
		// Returns a copy, so callers that change the map do not alter the context's own data.
		return new HashMap(super.getDataMap());
	}

	public void setSessionAttribute(String name, Object object) {
		// Writing an attribute creates a session if there is none; with no manager, the value is
		// dropped without notice.
		if (session == null) {
			if (sessionManager == null)
				return;
			session = sessionManager.newSession();
			sessionId = session.getId();
		}
		session.setAttribute(name, object);
	}

	public void removeSessionAttribute(String name) {
		if (session != null)
			session.removeAttribute(name);
	}

	public void setRequestAttribute(String name, Object object) {

	}

	public Locale getLocale() {
		// A valid "_locale" from the request takes precedence over the inherited locale.
		if (locale == null)
			return super.getLocale();
		else
			return locale;
	}

}
