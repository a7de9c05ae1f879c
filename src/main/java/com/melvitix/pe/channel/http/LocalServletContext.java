package com.melvitix.pe.channel.http;

import com.melvitix.pe.core.AbstractContext;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.OriginalDataInterface;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.SessionUpdatableContext;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.core.TransactionConfigAware;
import com.melvitix.pe.core.User;
import com.melvitix.pe.trsflow.TrsFlowContext;
import com.melvitix.pe.trsflow.TrsFlowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.util.StringUtils;

/**
 * The Context of an HTTP request. Its data are the request parameters (one value as a String,
 * several as a String[]) or the map a request resolver parsed from the body; a request whose
 * content type is one of the stream MIME types brings its body as bytes under "__source__". The
 * user lives in the HTTP session under "_USER"; changing it renews the session and keeps only the
 * reserved session attributes.
 */
public class LocalServletContext extends AbstractContext implements
		SessionUpdatableContext, OriginalDataInterface, TransactionConfigAware {

	public static final String USER_ATTRIBUTE = "_USER";

	public static final String STREAM_SOURCE = "__source__";

	private HttpServletRequest request;

	private HttpServletResponse response;

	private Locale locale;

	private TrsFlowManager trsFlowManager;

	private TransactionConfig transactionConfig;

	private ClientInfo clientInfo;

	private String subChannelId;

	private List reservedSessionAttributes;

	private Map originalData;

	public LocalServletContext(String transactionId, HttpServletRequest request,
			Locale locale, Set streamMIMETypes, HttpServletResponse response) {
		this(transactionId, request, locale, streamMIMETypes, response, null);
	}

	public LocalServletContext(String transactionId, HttpServletRequest request,
			Locale locale, TrsFlowManager trsFlowManager) {
		this(transactionId, request, locale, null, null, trsFlowManager);
	}

	public LocalServletContext(String transactionId, Map data,
			HttpServletRequest request, Locale locale) {
		this(transactionId, data, request, null, locale, null);
	}

	public LocalServletContext(String transactionId, Map data,
			HttpServletRequest request, HttpServletResponse response,
			Locale locale, TrsFlowManager trsFlowManager) {
		super(transactionId);
		this.request = request;
		this.response = response;
		this.locale = locale;
		this.trsFlowManager = trsFlowManager;
		setDataMap(data);
		this.originalData = new HashMap(getDataMap());
	}

	public LocalServletContext(String transactionId, HttpServletRequest request,
			Locale locale, Set streamMIMETypes, HttpServletResponse response,
			TrsFlowManager trsFlowManager) {
		this(transactionId, null, request, response, locale, trsFlowManager);
		// a stream body is read first; its parameters then come from the query string only
		if (isStream(request, streamMIMETypes))
			setData(STREAM_SOURCE, readBody(request));
		for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			String[] values = request.getParameterValues(name);
			setData(name, values.length == 1 ? (Object) values[0] : values);
		}
		restoreFromQueue();
		this.originalData = new HashMap(getDataMap());
	}

	/**
	 * A "back" control of the page history (GoBackTag, GoBackLinkTag, GoBackButtonTag) asks for
	 * the fields KeepData2QueueTag kept in the session queue _QueueName at level _QueueLevel;
	 * they become data, except the fields named in _SkipFields. Runs when _RestoreFromQueue is "true".
	 */
	public void restoreFromQueue() {
		if (!"true".equals(getData("_RestoreFromQueue")))
			return;
		HttpSession session = request.getSession(false);
		Map queues = session == null ? null : (Map) session.getAttribute("_SavedQueues");
		List queue = queues == null ? null : (List) queues.get(getData("_QueueName"));
		int level = Integer.parseInt(String.valueOf(getData("_QueueLevel")));
		Map item = queue == null || level >= queue.size() ? null : (Map) queue.get(level);
		if (item == null)
			return;
		Set skip = StringUtils.commaDelimitedListToSet((String) getData("_SkipFields"));
		for (Iterator it = item.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (!skip.contains(entry.getKey()))
				setData((String) entry.getKey(), entry.getValue());
		}
	}

	private static boolean isStream(HttpServletRequest request, Set streamMIMETypes) {
		String contentType = request.getContentType();
		if (contentType == null || streamMIMETypes == null)
			return false;
		int i = contentType.indexOf(';');
		return streamMIMETypes.contains((i < 0 ? contentType : contentType.substring(0, i)).trim().toLowerCase());
	}

	private static byte[] readBody(HttpServletRequest request) {
		try {
			InputStream in = request.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			throw new PeRuntimeException("request_isnot_a_valid_stream");
		}
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public Map getOriginalData() {
		return originalData;
	}

	public Locale getLocale() {
		return locale != null ? locale : super.getLocale();
	}

	public ClientInfo getClientInfo() {
		if (clientInfo == null) {
			HttpClientInfo info = new HttpClientInfo(request, response);
			if (subChannelId != null)
				info.setSubChannelId(subChannelId);
			clientInfo = info;
		}
		return clientInfo;
	}

	public void setClientInfo(ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}

	public void setSubChannelId(String subChannelId) {
		this.subChannelId = subChannelId;
		if (clientInfo instanceof HttpClientInfo)
			((HttpClientInfo) clientInfo).setSubChannelId(subChannelId);
	}

	public void setReservedSessionAttributes(List reservedSessionAttributes) {
		this.reservedSessionAttributes = reservedSessionAttributes;
	}

	public TransactionConfig getTransactionConfig() {
		return transactionConfig;
	}

	public void setTransactionConfig(TransactionConfig transactionConfig) {
		this.transactionConfig = transactionConfig;
	}

	public User getUser() {
		return (User) getSessionAttribute(USER_ATTRIBUTE);
	}

	/**
	 * A different user gets a fresh session (the old one is invalidated); only the reserved
	 * session attributes move over. A null user just ends the session.
	 */
	public void setUser(User user) {
		if (user == getUser())
			return;
		HttpSession session = request.getSession(false);
		Map reserved = new HashMap();
		if (session != null) {
			if (reservedSessionAttributes != null) {
				for (Iterator it = reservedSessionAttributes.iterator(); it.hasNext();) {
					String name = (String) it.next();
					Object value = session.getAttribute(name);
					if (value != null)
						reserved.put(name, value);
				}
			}
			session.invalidate();
		}
		if (user != null) {
			session = request.getSession(true);
			for (Iterator it = reserved.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				session.setAttribute((String) entry.getKey(), entry.getValue());
			}
			session.setAttribute(USER_ATTRIBUTE, user);
		}
	}

	public Object getSessionAttribute(String key) {
		HttpSession session = request.getSession(false);
		return session == null ? null : session.getAttribute(key);
	}

	public String getSessionId() {
		HttpSession session = request.getSession(false);
		return session == null ? null : session.getId();
	}

	public void setSessionAttribute(String name, Object value) {
		if (value == null)
			removeSessionAttribute(name);
		else
			request.getSession(true).setAttribute(name, value);
	}

	public void removeSessionAttribute(String name) {
		HttpSession session = request.getSession(false);
		if (session != null)
			session.removeAttribute(name);
	}

	public Object getRequestAttribute(String key) {
		return request.getAttribute(key);
	}

	public void setRequestAttribute(String name, Object value) {
		request.setAttribute(name, value);
	}

	/**
	 * With a TrsFlowManager the flow is kept by the manager, so later requests find it by id.
	 */
	public TrsFlowContext beginTrsFlow() {
		if (trsFlowManager == null)
			return super.beginTrsFlow();
		TrsFlowContext flow = trsFlowManager.beginFlow();
		setTrsFlowContext(flow);
		return flow;
	}

	public void endTrsFlow() {
		TrsFlowContext flow = getTrsFlowContext();
		if (trsFlowManager == null || flow == null) {
			super.endTrsFlow();
			return;
		}
		trsFlowManager.endFlow(flow.getTrsFlowId());
		setTrsFlowContext(null);
	}
}
