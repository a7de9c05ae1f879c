package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.channel.http.IdentityResolver;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * 扩展ContextResolver内容。
 */
public interface ExtendedContextResolver extends ContextResolver {

	/**
	 * <p>
	 * 创建一个Context实例。
	 * </p>
	 * 
	 * @param request
	 *            HTTP请求对象
	 * @param response
	 *            HTTP应答对象
	 * @param locale
	 *            地域
	 * @param idResolver
	 *            事务ID解析器
	 * @param streamMIMETypes
	 *            文档类型的MIME集合
	 * @return Context实例
	 * @throws PeException
	 *             如果创建过程中发生错误
	 */
	Context resolveContext(HttpServletRequest request,
			HttpServletResponse response, Locale locale,
			IdentityResolver idResolver, Set streamMIMETypes) throws PeException;

	/**
	 * 
	 * <p>
	 * HTTP请求信息解析器。
	 * </p>
	 */
	interface RequestResolver {

		/**
		 * <p>
		 * 判断是否可以解析该HTTP请求。
		 * </p>
		 * 
		 * @param request
		 *            HTTP请求对象
		 * @return true代表可以解析，false代表无法解析
		 */
		boolean accept(HttpServletRequest request);

		/**
		 * <p>
		 * 解析HTTP请求，得到必要的输入数据。
		 * </p>
		 * 
		 * @param request
		 *            HTTP请求对象
		 * @param response
		 *            HTTP应答对象
		 * @param locale
		 *            地域
		 * @param transactionId
		 *            事务ID
		 * @return 输入数据集合
		 * @throws PeException
		 *             如果处理过程中发生错误
		 */
		Map<String, Object> resolve(HttpServletRequest request,
				HttpServletResponse response, Locale locale,
				String transactionId) throws PeException;

	}

}
