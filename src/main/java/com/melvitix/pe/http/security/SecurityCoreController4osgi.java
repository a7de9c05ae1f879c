/*
 * Wraps another CoreController with two guards before delegating to it. First it rejects the
 * request if any forbidden parameter name is present. Then it protects the inner data names
 * "_dataMap" and "_savedMap": either it compares each request value with the session attribute of
 * the same name plus "InSession", or, in transaction-id mode, it prepares per-call session
 * attributes under the bare names and removes them after the delegate runs. Failures are logged
 * through printMessage and raised as PeException. setCoreController must be called before execute.
 */
package com.melvitix.pe.http.security;

import com.melvitix.pe.channel.http.LocalServletContext;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.CoreController;
import com.melvitix.pe.core.PeException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityCoreController4osgi  implements CoreController {

	public SecurityCoreController4osgi() {

		// The logger class is resolved once and cached in the static loggerClass; classForName
		// turns ClassNotFoundException into NoClassDefFoundError.
		log = LogFactory.getLog(loggerClass != null ? loggerClass : (loggerClass = classForName("com.melvitix.pe.http.security.SecurityCoreController4osgi")));
		
		// 禁止出现参数
		forbiddenParameters.add("_HostTransactionCode");
		// These two defaults always stay in the set, because setForbiddenParameters only adds to
		// it.
		forbiddenParameters.add("_dynamicViewReferer");
		

		innerDatas.add("_dataMap");
		innerDatas.add("_savedMap");
	}

	public void execute(Context context) throws PeException {
		// The cast restricts execute to LocalServletContext; any other Context fails with
		// ClassCastException.
		LocalServletContext lscontext = (LocalServletContext)context;
		Iterator iterParams = forbiddenParameters.iterator();
		while (iterParams.hasNext()) {
			String name = (String) iterParams.next();
			// Only presence matters: any non-null value, including an empty string, rejects the
			// request before the inner data checks run.
			String value = lscontext.getRequest().getParameter(name);
			if (value != null) {
				printMessage("请求禁止参数安全风险  name[" + name + "] value[" + value + "]", lscontext.getRequest());
				// Unlike the inner data error, this exception carries no parameter name.
				throw new PeException("ForbiddenParametersCheckError");
			}
		}

		// 对内部请求参数进行合法校验
		if (!innerDatasUsingTransactionId) {
			Iterator iterDatas = innerDatas.iterator();
			while (iterDatas.hasNext()) {
				String name = (String) iterDatas.next();
				String[] values = lscontext.getRequest().getParameterValues(name);
				// every value of a repeated name is compared
				for (int i = 0; values != null && i < values.length; i++) {
					String value = values[i];
					// If no session value exists, equals returns false and any supplied value
					// fails. Example: _savedMap=x passes only when "_savedMapInSession" is "x".
					String dataInSession = (String)lscontext.getSessionAttribute(name+"InSession");
					if (!value.equals(dataInSession)) {
						printMessage("内部变量请求参数安全风险  name[" + name + "] value[" + value + "] session value["+ dataInSession + "]", lscontext.getRequest());
						throw new PeException("InnerDatasSecureCheckError", new String[] { name });
					}
				}
			}
			// The comparison branch returns here, so it never reaches the finally cleanup below.
			coreController.execute(context);
			return;
		}

		// 内容变量基于流水号控制
		try {

			Iterator iterDatas = innerDatas.iterator();
			while (iterDatas.hasNext()) {
				// XXXTransactionId 是否和context一致,不一致则存储一个新值
				String name = (String) iterDatas.next();
				// A stored id equal to context.getTransactionId() reuses the "InSession" value. A
				// missing or different id gives the delegate a fresh empty HashMap under the bare
				// name.
				Object value = lscontext.getSessionAttribute(name + "TransactionId");
				if (value == null || !value.equals(context.getTransactionId())) {
					lscontext.setSessionAttribute(name, new HashMap());
				} else {
					Object valueInSession = lscontext.getSessionAttribute(name + "InSession");
					lscontext.setSessionAttribute(name, valueInSession);
				}
			}

			// The delegate reads the bare-name attributes prepared above.
			coreController.execute(lscontext);

		} finally {
			// Removal runs even when the delegate throws, so only the bare-name attributes are
			// cleared; the InSession and TransactionId attributes remain.
			Iterator iterRMs = innerDatas.iterator();
			while (iterRMs.hasNext()) {
				lscontext.removeSessionAttribute((String) iterRMs.next());
			}
		}
	}

	public void printMessage(String secureMsg,HttpServletRequest request) {
		// logLevel 0 logs nothing, 1 logs the message and URL, and any other value also appends
		// SecUtil.request2String of the request.
		if(logLevel==0){
			return;
		}
		String requestURL = request.getRequestURL().toString();
		
		StringBuffer sb = new StringBuffer();
		sb.append(" security filter secure check error: ").append(secureMsg).append(" request URL[").append(requestURL).append("]");
		
		if(logLevel==1){
			log.error(sb.toString());
		}else{
			sb.append(SecUtil.request2String(request));
			log.error(sb.toString());
		}
	}
	
	
	
	public void setForbiddenParameters(String forbiddenParametersMsg) {
		// Adds names to the defaults rather than replacing them, so "_HostTransactionCode" and
		// "_dynamicViewReferer" stay forbidden.
		forbiddenParameters.addAll(SecUtil.string2set(forbiddenParametersMsg));
	}

	public void setCoreController(CoreController coreController) {
		this.coreController = coreController;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}
	
	public void setInnerDatasUsingTransactionId(boolean innerDatasUsingTransactionId) {
		this.innerDatasUsingTransactionId = innerDatasUsingTransactionId;
	}

	private boolean innerDatasUsingTransactionId = false;
	/**
	 * The default of 1 logs only the message and the URL.
	 */
	private int logLevel = 1;

	// 内部变量请求参数自检,防止伪造
	private Set innerDatas = new HashSet();

	// 禁止参数设定
	private Set forbiddenParameters = new HashSet();

	private CoreController coreController;
	private Log log;
	static Class loggerClass;

	static Class classForName(String classname) {
		try {
			return Class.forName(classname);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
