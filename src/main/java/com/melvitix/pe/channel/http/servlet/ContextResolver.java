package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.channel.http.IdentityResolver;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.trsflow.TrsFlowContext;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * 分析并得到Context接口.
 */
public interface ContextResolver {

	/**
	 * 为请求分析并得到Context对象。
	 * 
	 * @param request
	 *            请求对象
	 * @param locale
	 *            国际化语言对象
	 * @param identityResolver
	 *            交易码解析对象
	 * @return Context 返回Context对象
	 * @exception PeException
	 *                PE错误
	 */
	Context resolveContext(HttpServletRequest request, Locale locale,
			IdentityResolver identityResolver) throws PeException;

	/**
	 * 获得当前的TrsFlowContext.
	 * 
	 * @return TrsFlowContext
	 */
	TrsFlowContext resolveTrsFlowContext(HttpServletRequest request);

	/**
	 * 在Context被销毁前,执行的操作.
	 */
	void beforeContextDisposal(HttpServletRequest request, Context context)
			throws PeException;

}
