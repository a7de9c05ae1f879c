/*
 * Picks a URL view name from a value in the model, then hands rendering to the parent URL view.
 * The model must be a Map. The value stored under keyName is looked up in the optional mapping
 * first; otherwise it is joined to the view name passed in.
 */
package com.melvitix.pe.channel.http.servlet;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * 根据模型内的某个值设定URL View名称
 * </p>
 */
public class DynamicUrlView extends UrlView {
	/**
	 * 分析模型中值的键值
	 */
	private String keyName = "_TransName";
	/**
	 * 如果指定了映射，辅助确定URL View的名称
	 */
	private Map mapping;

	/**
	 * <p>
	 * 根据模型中的数据生成URL View名称
	 * </p>
	 */
	public void render(String viewName, Object model, Locale locale,
			HttpServletRequest request, HttpServletResponse response) {
		String trsName = (String) ((Map) model).get(keyName);

		// A mapping hit wins and skips the path join below; a missing mapping or a miss falls
		// through to it.
		if (mapping != null) {
			String mappedView = (String) mapping.get(trsName);
			if (mappedView != null) {
				request.setAttribute("_viewReferer",
						mappedView);
				super.render(mappedView, model, locale, request, response);

				return;
			}
		}

		// For example, viewName "acct" and model value "Query" give "acct/Query", while an empty
		// viewName uses "Query" alone. Each branch stores the chosen name in the _viewReferer
		// request attribute before rendering.
		if (viewName.length() > 0) {
			StringBuilder sb = new StringBuilder(viewName).append('/').append(
					trsName);
			request.setAttribute("_viewReferer",
					sb.toString());
			super.render(sb.toString(), model, locale, request, response);
		} else {
			request.setAttribute("_viewReferer",
					trsName);
			super.render(trsName, model, locale, request, response);
		}
	}

	/**
	 * 置分析模型中值的键值
	 * 
	 * @param string
	 *            键值
	 */
	public void setKeyName(String string) {
		keyName = string;
	}

	/**
	 * 设置映射，可用于进一步控制URL View名称的产生方式
	 * 
	 * @param map
	 *            映射Map，其键名为模型中数据值，键值为实际的URL View名称
	 */
	public void setMapping(Map map) {
		mapping = map;
	}
}
