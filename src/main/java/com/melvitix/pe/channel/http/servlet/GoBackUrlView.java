/*
 * Renders the previous view again. It chooses the view name by fallback and records it as the
 * _viewReferer request attribute before delegating to the parent URL view.
 */
package com.melvitix.pe.channel.http.servlet;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * 返回到前一个View实现。
 */
public class GoBackUrlView extends UrlView {
	/**
	 * 默认View
	 */
	private String defaultViewName = "defaultError";

	/**
	 * <p>
	 * 若模型内包含_viewReferer键值，则返回到该View；若未包含，则使用传入的viewName，
	 * viewName为空时返回到默认View。
	 * </p>
	 */
	public void render(String viewName, Object model, Locale locale,
			HttpServletRequest request, HttpServletResponse response) {
		if (log.isDebugEnabled()) {
			log.debug("render:" + model);
		}

		// The order of choice is the model's _viewReferer, then a non-blank viewName, then
		// defaultViewName. For example, a model without the key and a viewName of "  " renders
		// "defaultError". The model must be a Map.
		String prevViewName = (String) ((Map) model)
				.get("_viewReferer");
		if (prevViewName != null) {
			request.setAttribute("_viewReferer",
					prevViewName);
			super.render(prevViewName, model, locale, request, response);
		} else if (viewName != null && viewName.trim().length() > 0) {
			request.setAttribute("_viewReferer", viewName);
			super.render(viewName, model, locale, request, response);
		} else {
			request.setAttribute("_viewReferer",
					defaultViewName);
			super.render(defaultViewName, model, locale, request, response);
		}
	}

	/**
	 * 设置默认View名称
	 * 
	 * @param defaultViewName
	 */
	public void setDefaultViewName(String defaultViewName) {
		this.defaultViewName = defaultViewName;
	}

}
