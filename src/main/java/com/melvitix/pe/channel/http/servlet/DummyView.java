/*
 * A view whose rendering does nothing, for requests whose response was already sent by an earlier
 * view.
 */
package com.melvitix.pe.channel.http.servlet;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 某些请求没有对应视图，上一个View处理时已发送回应到Rsponse对象，
 * 此View不需要额外进行处理，直接返回即可。
 */
public class DummyView implements CsiiView {
	/**
	 * The logger is keyed by the runtime class, so subclasses log under their own name; render
	 * never uses it.
	 */
	protected Log log = LogFactory.getLog(this.getClass());

	/**
	 * 此方法不作任何处理，直接返回
	 */
	public void render(String viewName, Object model, Locale locale,
			HttpServletRequest request, HttpServletResponse response) {

	}
}
