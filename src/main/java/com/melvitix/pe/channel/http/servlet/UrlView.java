/*
 * Renders a view by forwarding the request to a servlet resource. render applies cache headers,
 * copies the model into request attributes and exposes the localization context, then asks
 * prepareForRendering for the target path and forwards there through a RequestDispatcher. Failures
 * are logged rather than thrown, so callers get no signal that rendering failed.
 */
package com.melvitix.pe.channel.http.servlet;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UrlView extends AbstractUrlView {

    public UrlView() {
    }

    public void render(String url, Object model, Locale locale,
            HttpServletRequest request, HttpServletResponse response) {
        applyCacheSeconds(response, cacheSeconds);
        // The model must be a Map, because of this cast.
        exposeModelAsRequestAttributes((Map) model, request);
        exposeLocalizationContext(request, getApplicationContext(), locale);

        String viewName = prepareForRendering(url, model, locale, request,
                response);
        RequestDispatcher rd = request.getRequestDispatcher(viewName);
        // Without a dispatcher the response is left unwritten and only a log entry records it.
        if (rd == null) {
            log
                    .error(new StringBuffer("Could not get RequestDispatcher for [")
                            .append(viewName)
                            .append("]: check that this file exists within your WAR")
                            .toString());
            return;
        }
        try {
            rd.forward(request, response);
        } catch (ServletException e) {
            log.error("render", e);
        } catch (IOException e) {
            log.error("render", e);
        }
    }

}
