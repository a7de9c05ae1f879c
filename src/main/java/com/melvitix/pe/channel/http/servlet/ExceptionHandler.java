/*
 * Declares a pluggable handler that turns an exception caught while serving an HTTP servlet
 * request into a result object.
 */
package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;

public  interface ExceptionHandler {
	/**
	 * Implementations get the caught exception with its request, response, locale and Context, and
	 * may throw PeException instead of returning a result.
	 */
	public Object process(ApplicationContext applicationContext, HttpServletRequest request, HttpServletResponse response, Locale locale, Context context, Exception e) throws PeException ;
}
