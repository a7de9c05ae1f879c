/*
 * Renders a URL-based view by forwarding to a servlet path, then lets a resubmit-control policy
 * record the outcome. render applies cache headers, copies the model into request attributes,
 * forwards to the prepared path and flushes. Whether or not that works, the finally block passes
 * the Context published under _PEContext, the model, the view name and an answered flag to the
 * policy.
 */
package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.accesscontrol.dc.ResubmitControlPolicy;
import com.melvitix.pe.core.Context;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * 通过URL方式某个视图文件实现
 * <p>
 * 
 */
public class ResubmitControlUrlView extends AbstractUrlView {
	/**
	 * 为防重交易处理保存当前内容
	 */
	private ResubmitControlPolicy resubmitControlPolicy;

	/**
	 * <p>
	 * 显性实现AbstractUrlView中的对方法
	 * </p>
	 */
	public void render(String viewName, Object model, Locale locale,
			HttpServletRequest request, HttpServletResponse response) {
		applyCacheSeconds(response, cacheSeconds);
		exposeModelAsRequestAttributes((Map) model, request);
		String dispatcherPath = prepareForRendering(viewName, model, locale,
				request, response);

		// Starts true and is cleared by any exception from the forward or flush, so the policy
		// learns whether the client got a response; the exception itself is dropped.
		boolean isAnswered = true;
		try {
			RequestDispatcher rd = request.getRequestDispatcher(dispatcherPath);
			rd.forward(request, response);
			response.flushBuffer();
		} catch (ServletException e) {
			isAnswered = false;
			return;
		} catch (IOException e) {
			isAnswered = false;
			return;
		} catch (Exception e) {
			isAnswered = false;
			return;
		} finally {
			Context context = (Context) request
					.getAttribute("_PEContext");
			resubmitControlPolicy.saveIfNeccessary(context, model, viewName,
					isAnswered);
		}

	}

	/**
	 * 设置防重交易处理机制
	 * 
	 * @param resubmitControlPolicy
	 */
	public void setResubmitControlPolicy(
			ResubmitControlPolicy resubmitControlPolicy) {
		this.resubmitControlPolicy = resubmitControlPolicy;
	}
}
