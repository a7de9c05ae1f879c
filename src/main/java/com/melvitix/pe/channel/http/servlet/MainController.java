/*
 * Drives one HTTP request through the core transaction engine and picks the view that renders its
 * result. process builds a Context through the configured resolver, attaches flow state, and
 * returns at once with the login view for a logged-out user. Otherwise it runs preExecute, the
 * CoreController and afterExecute, then chooses the view from the context's state and the
 * transaction's http channel settings. The view name, transaction id, application context, context
 * and constants map reach the view as request attributes. Failures go to the exception handler,
 * and the finally block publishes the context and, when one exists, stores flow state and ends a
 * logged-out user's session.
 */
package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.channel.http.Constants;
import com.melvitix.pe.channel.http.IdentityResolver;
import com.melvitix.pe.channel.http.TransactionIdResolver;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.CoreController;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.core.User;
import com.melvitix.pe.core.ValidationMessage;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.context.support.ApplicationObjectSupport;

/**
 * <p>
 * 当前渠道控制器实现。
 * </p>
 */
public class MainController extends ApplicationObjectSupport implements
		Controller {

	/**
	 * Request attribute under which process publishes constantsMap for the view layer.
	 */
	public final static String CONSTANTSMAP_REFERER_ATTRIBUTE = "_constantsMap";

	/**
	 * Context data key that, when set, overrides the state-based view choice in resolveViewName.
	 */
	public final static String DYNAMICVIEW_REFERER_ATTRIBUTE = "_dynamicViewReferer";

	public final static String METHOD_GET = "GET";

	public final static String METHOD_POST = "POST";

	/**
	 * 事务ID解析器，默认为TransactionIdResolver
	 */
	private IdentityResolver idResolver = new TransactionIdResolver();

	/**
	 * Context解析器，默认为DefaultExtendedContextResolver
	 */
	private ContextResolver contextResolver = new DefaultExtendedContextResolver();

	/**
	 * 分发控制器
	 */
	private CoreController coreController;

	/**
	 * 常量集合
	 */
	private Map constantsMap;

	/**
	 * 登录界面
	 */
	private String loginView = "login";

	/**
	 * 异常处理
	 */
	private ExceptionHandler exceptionHandler = new ViewExceptionHandler();

	/**
	 * 文档类型的MIME集合
	 */
	private Set streamMIMETypes = new HashSet();

	/**
	 * <p>
	 * 默认构造函数，初始化文件类型的MIME集合。
	 * </p>
	 */
	public MainController() {
		// setStreamMIMETypes only adds to this set, so this entry stays whatever is configured.
		streamMIMETypes.add("application/stream");
	}

	/**
	 * <p>
	 * 转发HTTP请求到CoreController，之后再将其返回给HTTP应答。
	 * </p>
	 * 
	 * @param request
	 *            HTTP请求
	 * @param response 应答
	 * @param locale 地域
	 * @return 应答的数据模型
	 */
	public Object process(HttpServletRequest request,
			HttpServletResponse response, Locale locale) throws PeException {
		Context context = null;
		try {
			// The extended resolver also receives the response and the stream MIME types; a plain
			// ContextResolver gets only request, locale and id resolver.
			if (contextResolver instanceof ExtendedContextResolver) {
				context = ((ExtendedContextResolver) contextResolver)
						.resolveContext(request, response, locale, idResolver,
								streamMIMETypes);
			} else {
				context = contextResolver.resolveContext(request, locale,
						idResolver);
			}

			// A view name already placed in the context wins over the request parameter of the
			// same name.
			String viewName = context
					.getString("_viewReferer");
			if (viewName == null) {
				viewName = request
						.getParameter("_viewReferer");
			}

			// If the resolver throws here, as DefaultContextResolver does for an expired flow id,
			// the catch below hands the already-built context to the exception handler.
			context.setTrsFlowContext(contextResolver
					.resolveTrsFlowContext(request));
			request.setAttribute("_viewReferer",
					viewName);

			User user = context.getUser();
			// A logged-out user never reaches the core controller: the user is cleared, the login
			// view is chosen and a null model is returned, while the finally block still publishes
			// the context and runs the disposal hook.
			if (user != null && user.isLogout()) {
				try {
					context.setUser(null);
				} catch (NullPointerException e) {
				}
				request
						.setAttribute("_viewReferer",
								loginView);

				return null;
			}

			// The transaction id and config are read only after execute has run, and the hooks
			// bracket execute so subclasses can act on the context before and after it.
			preExecute(request, response, context, locale);
			coreController.execute(context);
			TransactionConfig tc = context.getTransactionConfig();
			request.setAttribute(Constants.TRANSACTION_ID_ATTRIBUTE, context
					.getTransactionId());
			request.setAttribute(
					Constants.TRANSACTION_APPLICATION_CONTEXT_ATTRIBUTE, tc
							.getApplicationContext());
			afterExecute(request, response, context, locale);
			// The view is resolved last, so anything afterExecute changes in the context is taken
			// into account.
			viewName = resolveViewName(context);
			request.setAttribute("_viewReferer",
					viewName);

			return context.getDataMap();
		} catch (Exception e) {
			// ValidationMessage exceptions are logged only at debug level and all others as
			// errors; in both cases the handler's result becomes the returned model.
			if (e instanceof ValidationMessage) {
				if (logger.isDebugEnabled()) {
					logger.debug("process", e);
				}
			} else if (e != null) {
				logger.error("process", e);
			}

			// context is still null here if resolving it failed, so the handler must cope with a
			// null context.
			return exceptionHandler.process(getApplicationContext(), request,
					response, locale, context, e);
		} finally {
			// Runs on every path, so views can read the context and constants even after an error
			// or the logout return.
			request.setAttribute("_PEContext", context);
			request.setAttribute(
					MainController.CONSTANTSMAP_REFERER_ATTRIBUTE,
					constantsMap);

			if (context != null) {
				// Flow state is handed back to the resolver before the session may be invalidated
				// below.
				contextResolver.beforeContextDisposal(request, context);

				User user = context.getUser();
				// getSession(false) avoids creating a session just to end it, and failures such as
				// an already invalidated session are ignored.
				if (user != null && user.isLogout()) {
					try {
						HttpSession session = request.getSession(false);
						if (session != null) {
							session.invalidate();
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 解析获取处理后的视图名或错误视图名
	 * 
	 * @param context
	 *            Context实例
	 * @return 视图名
	 */
	protected String resolveViewName(Context context) {
		// A dynamic view name in the context data takes precedence over the state-based choice.
		String dynamicViewName = (String) context
				.getData(MainController.DYNAMICVIEW_REFERER_ATTRIBUTE);
		if (dynamicViewName != null) {
			return dynamicViewName;
		}

		int state = context.getState();
		Map channelsetting = (Map) context.getTransactionConfig().getChannels()
				.get("http");
		// State 0 maps to the success key and 99999 to error; any other state n maps to successn,
		// e.g. state 2 looks up success2, and a missing key yields null.
		switch (state) {
		case 0:
			return (String) channelsetting.get("success");
		case 99999:
			return (String) channelsetting.get("error");
		default:
			return (String) channelsetting.get("success" + state);
		}

	}

	/**
	 * 设置常量集合
	 * 
	 * @param constantsMap
	 *            常量集合
	 */
	public void setConstantsMap(Map constantsMap) {
		this.constantsMap = constantsMap;
	}

	/**
	 * 设置CoreController
	 * 
	 * @param coreController
	 *            CoreController实例
	 */
	public void setCoreController(CoreController coreController) {
		this.coreController = coreController;
	}

	/**
	 * 设置事务ID解析器
	 * 
	 * @param idResolver
	 *            事务ID解析器
	 */
	public void setIdResolver(IdentityResolver idResolver) {
		this.idResolver = idResolver;
	}

	/**
	 * 设置登录界面
	 * 
	 * @param loginView
	 */
	public void setLoginView(String loginView) {
		this.loginView = loginView;
	}

	/**
	 * <p>
	 * 执行CoreController之后，进行其它相关处理
	 * </p>
	 * 
	 * @param request
	 *            HTTP请求对象
	 * @param response
	 *            HTTP应答对象
	 * @param context
	 *            Context实例
	 * @param locale
	 *            地域
	 * @throws PeException
	 *             如果执行过程中发生错误
	 */
	protected void afterExecute(HttpServletRequest request,
			HttpServletResponse response, Context context, Locale locale)
			throws PeException {
	}

	/**
	 * <p>
	 * 执行CoreController之前，进行其它相关处理
	 * </p>
	 * 
	 * @param request
	 *            HTTP请求对象
	 * @param response
	 *            HTTP应答对象
	 * @param context
	 *            Context实例
	 * @param locale
	 *            地域
	 * @throws PeException
	 *             如果执行过程中发生错误
	 */
	protected void preExecute(HttpServletRequest request,
			HttpServletResponse response, Context context, Locale locale)
			throws PeException {
	}

	/**
	 * 设置异常处理器
	 * 
	 * @param handler
	 *            ExceptionHandler实例
	 */
	public void setExceptionHandler(ExceptionHandler handler) {
		exceptionHandler = handler;
	}

	/**
	 * 设置Context解析器
	 * 
	 * @param resolver
	 *            ContextResolver实例
	 */
	public void setContextResolver(ContextResolver resolver) {
		contextResolver = resolver;
	}

	/**
	 * 增加一些文档类型的MIME
	 * 
	 * @param streamMIMETypes
	 *            文件类型的MIME字符串集合
	 */
	public void setStreamMIMETypes(Set streamMIMETypes) {
		if (streamMIMETypes != null) {
			this.streamMIMETypes.addAll(streamMIMETypes);
		}
	}
}
