/*
 * Writes a one-time form token into the page as a hidden input and registers it in the HTTP
 * session so the later submission can be checked against it. By default a TokenManager bean does
 * the work. The bean is found by name in the Spring application context stored on the request, and
 * it gets an InnerContext that exposes only the session. When tokenManager is null, a TokenList
 * kept in the session is used instead. Token creation runs while holding the session object's
 * lock, and the markup is built and written after the lock is released.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.accesscontrol.token.Token;
import com.melvitix.pe.accesscontrol.token.TokenImpl;
import com.melvitix.pe.accesscontrol.token.TokenList;
import com.melvitix.pe.accesscontrol.token.TokenManager;
import com.melvitix.pe.channel.http.Constants;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.SessionUpdatableContext;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.core.User;
import com.melvitix.pe.trsflow.TrsFlowContext;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;

/**
 * 用来防止表单重复提交的标签
 * 
 */
public class TokenTag extends TagSupport {
	private static final Log logger = LogFactory.getLog(TokenTag.class);

	/**
	 * Id and name of the hidden input, so the form submits the token under this parameter name.
	 */
	private String tokenName = "_tokenName";

	/**
	 * Session attribute key for the TokenList; it is read only when tokenManager is null.
	 */
	private String tokenListName = "_DCTOKENLIST";

	/**
	 * This and the next three fields configure a TokenList only when none is yet stored in the
	 * session; changing them has no effect on a list that already exists.
	 */
	private int maxEntryNumber = 3;

	private int delayTime = 15;

	private int tokenLength = 8;

	private boolean numeric = false;
	
	/**
	 * Non-null by default, so the session TokenList branch runs only after setTokenManager(null).
	 */
	private String tokenManager = "tokenManager";

	public TokenTag() {
	}

	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	/**
	 * 仅提供会话属性访问的上下文，供TokenManager生成token使用
	 */
	private class InnerContext implements Context, SessionUpdatableContext {

		/**
		 * The adapter's only state; every session read, write or removal a TokenManager makes
		 * through InnerContext goes straight to this HttpSession, while all other Context methods
		 * return null, 0 or do nothing.
		 */
		private HttpSession session;		
		
		InnerContext(HttpSession session) {
			this.session = session;
		}
		
		public String getTransactionId() {
			return null;
		}

		public void setTransactionId(String transactionId) {
			
		}

		public User getUser() {
			return null;
		}

		public void setUser(User user) {
			
		}

		public ClientInfo getClientInfo() {
			return null;
		}

		public Locale getLocale() {
			return null;
		}

		public TransactionConfig getTransactionConfig() {
			return null;
		}

		public Object getSessionAttribute(String key) {
		    return this.session.getAttribute(key);
        }

        public void setSessionAttribute(String key, Object value) {
            this.session.setAttribute(key, value);
        }
		
        public void removeSessionAttribute(String key) {
            this.session.removeAttribute(key);
        }
		
		public String getSessionId() {
			return null;
		}

		public Object getRequestAttribute(String key) {
			return null;
		}

		public Object getData(String key) {
			return null;
		}

		public String getString(String dataId) {
			return null;
		}

		public Integer getInteger(String dataId) {
			return null;
		}

		public BigDecimal getBigDecimal(String dataId) {
			return null;
		}

		public String[] getStringArray(String dataId) {
			return null;
		}

		public Object[] getObjectArray(String dataId, Class type) {
			return null;
		}

		public void setData(String key, Object value) {
			
		}

		public void setVariable(Object value) {
			
		}

		public Object getVariable() {
			return null;
		}

		public Map getDataMap() {
			return null;
		}

		public void setDataMap(Map data) {
			
		}

		public int getState() {
			return 0;
		}

		public void setState(int state) {
			
		}

		public Timestamp getTimestamp() {
			return null;
		}

		public void setRequestAttribute(String key, Object value) {
			
		}

		public Long getLong(String dataId) {
			return null;
		}

		public Boolean getBoolean(String dataId) {
			return null;
		}

		public TrsFlowContext getTrsFlowContext() {
			return null;
		}

		public TrsFlowContext beginTrsFlow() {
			return null;
		}

		public void endTrsFlow() {
			
		}

		public void setTrsFlowContext(TrsFlowContext trsFlowContext) {
			
		}

		public ApplicationContext getApplicationContext() {
			return null;
		}

		public void setApplicationContext(ApplicationContext context) {
			
		}

		public MessageSource getMessageSource() {
		    return null; 
		}
	}
	
	public int doStartTag() throws JspException {

		// Read outside the lock because it only chooses which markup form the hidden input takes.
		boolean xhtml = TagUtil.getXHTMLFlag(pageContext);

		HttpSession session = pageContext.getSession();

		Object tokenList = null;

		String uniqueId;

		// Held across lookup, creation and insertion, so two requests sharing this session object
		// cannot both create a TokenList or interleave adds.
		synchronized (session) {
			if (tokenManager != null) {
				ApplicationContext appContext = (ApplicationContext) pageContext
						.getRequest()
						.getAttribute(
								Constants.MAINSERVLET_APPLICATION_CONTEXT_ATTRIBUTE);
				// Requires the request attribute to hold an ApplicationContext; Spring's getBean
				// throws if no bean has this name, and the cast fails if the bean is not a
				// TokenManager.
				TokenManager manager = (TokenManager)appContext.getBean(tokenManager);
				Token token = manager.createToken(new InnerContext(session));
                uniqueId = token.getUniqueId();
			} else {

				tokenList = session.getAttribute(tokenListName);
				// The first token in a session creates and stores the list, and later pages reuse
				// the stored one.
				if (tokenList == null) {
					tokenList = new TokenList(maxEntryNumber, delayTime,
							tokenLength, numeric);
					session.setAttribute(tokenListName, tokenList);
				} else if (!(tokenList instanceof TokenList)) {
					if (logger.isErrorEnabled()) {
						logger.error("get an invalid TokenList from session:"
								+ tokenList);
					}
					throw new JspException("invalid TokenList");
				}

				// The id printed into the page is the same one added to the list, stamped with the
				// current time.
				uniqueId = ((TokenList) tokenList).getNextTokenId();
				Token token = new TokenImpl(uniqueId, System.currentTimeMillis());
				((TokenList) tokenList).add(token);
			}
		}
		StringBuilder sb = new StringBuilder();
		if (xhtml) {
			sb.append("<input type=\"hidden\" id=\"").append(tokenName)
					.append("\" name=\"").append(tokenName).append("\" value=\"")
					.append(uniqueId).append("\" />");
		} else {
			sb.append("<input type=\"hidden\" name=\"").append(tokenName)
					.append("\" value=\"").append(uniqueId).append("\" />");
		}

		// 将本页面的token输出到jsp中
		JspWriter w = pageContext.getOut();

		// Write failures are only logged, so the token stays registered in the session even if the
		// input never reaches the page.
		try {
			w.print(sb.toString());
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage(), e);
			}
		}
		return SKIP_BODY;
	}

	public void setTokenListName(String tokenListName) {
		this.tokenListName = tokenListName;
	}

	public void setTokenName(String tokenName) {
		this.tokenName = tokenName;
	}

	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}

	public void setMaxEntryNumber(int maxEntryNumber) {
		this.maxEntryNumber = maxEntryNumber;
	}

	public void setNumeric(boolean numeric) {
		this.numeric = numeric;
	}

	public void setTokenLength(int tokenLength) {
		this.tokenLength = tokenLength;
	}

    public void setTokenManager(String tokenManager) {
        this.tokenManager = tokenManager;
    }
}
