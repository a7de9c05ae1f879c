/*
 * Turns an exception raised while handling a request into a model map and a view name, the view
 * going into the request attribute "_viewReferer". process takes the view from resolveViewName, or
 * falls back to the AJAX, signed-in or public default error views. For validation failures it can
 * return the original input data so the input page is shown again; for resubmits it returns a
 * stored model. resolverMessages localizes the exception through the ApplicationContext, with
 * resolveMessage rewriting an indexed field name such as "items[2].name", and resolveMessageList
 * does this for each collected validation failure.
 */
package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.accesscontrol.dc.ResubmitControlItem;
import com.melvitix.pe.accesscontrol.dc.ResubmitException;
import com.melvitix.pe.channel.http.Constants;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.Messageable;
import com.melvitix.pe.core.OriginalDataInterface;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.core.User;
import com.melvitix.pe.core.ValidationMessage;
import com.melvitix.pe.validation.MultiValidationRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;

public class ViewExceptionHandler implements ExceptionHandler {

    private String defaultErrorView = "defaultError";
    private String defaultPublicErrorView = "defaultError";
    private String defaultAjaxErrorView = "validationError";
    private Map viewMapping;
    private String exceptionAttribute = "_exception";
    private String exceptionMessageAttribute = "_exceptionMessage";
    private Log log = LogFactory.getLog(getClass());
    private boolean cacheDataForErrorPage = false;
    private boolean backToInputForValidationError = true;

    public ViewExceptionHandler() {
    }

    /**
     * Only a Messageable exception with a message key gets a mapped view; the transaction's "http"
     * channel map is tried first and viewMapping second, and a key missing from viewMapping yields
     * null.
     */
    protected String resolveViewName(Exception e, Context context) {
        if (e instanceof Messageable) {
            String messageKey = ((Messageable) e).getMessageKey();
            if (messageKey != null && context != null) {
                TransactionConfig config = context.getTransactionConfig();
                if (config != null && config.getChannels() != null) {
                    Map channel = (Map) config.getChannels().get("http");
                    if (channel != null) {
                        String name = (String) channel.get(messageKey);
                        if (name != null) {
                            return name;
                        }
                    }
                }
                if (viewMapping != null) {
                    return (String) viewMapping.get(messageKey);
                }
            }
        }
        return null;
    }

    public Object process(ApplicationContext applicationContext,
            HttpServletRequest request, HttpServletResponse response,
            Locale locale, com.melvitix.pe.core.Context context,
            Exception exception) throws PeException {
        String referer = resolveViewName(exception, context);
        // The validation path returns early only if a view was found here and the context keeps
        // original data; otherwise it falls through to the general error handling below.
        if (backToInputForValidationError && exception instanceof ValidationMessage) {
            if (log.isDebugEnabled()) {
                log.debug(exception);
            }
            if (referer != null) {
                request.setAttribute("_viewReferer", referer);
            } else {
                // An AJAX request, marked by the PE-AJAX header, gets the AJAX error view when no
                // mapped view exists.
                if(request.getHeader("PE-AJAX")!=null){
                    request.setAttribute("_viewReferer", defaultAjaxErrorView);
                }
            }
            // The request attribute is tested rather than referer, so a value already on the
            // request before this handler ran also qualifies.
            if (request.getAttribute("_viewReferer") != null) {
                if (context instanceof OriginalDataInterface) {
                    Map dataMap = ((OriginalDataInterface) context)
                            .getOriginalData();
                    // The exception and its message go into the original submitted data, so the
                    // input page shows the submitted values together with the error.
                    dataMap.put(exceptionAttribute, exception);
                    dataMap.put(exceptionMessageAttribute, resolverMessages(
                            applicationContext, request, locale, exception));
                    if (exception instanceof MultiValidationRuntimeException) {
                        dataMap.put(Constants.DEFAULT_EXCEPTION_MSG_LIST_ATTRIBUTE, resolveMessageList(
                                applicationContext, request, locale, (MultiValidationRuntimeException) exception));
                    }
                    return dataMap;
                }
            }
        }else if(exception instanceof ResubmitException){
            // Relies on a ResubmitControlItem stored in the context under "_resubmitControlItem",
            // and answers with that item's own view and model.
            ResubmitControlItem item = (ResubmitControlItem)context.getData("_resubmitControlItem");
            String viewName = item.getViewName();
            request.setAttribute("_viewReferer", viewName);
            return item.getModel();
        }
        // With caching on, the error page gets the current data map plus the original submitted
        // data nested under "_dataMap"; with it off, it falls through to the plain data map at the
        // end.
        if (cacheDataForErrorPage) {
            log.error("", exception);
            if (referer == null) {
                if (context != null) {
                    User user = context.getUser();
                    // A user who is present and not logged out gets defaultErrorView, anyone else
                    // gets defaultPublicErrorView; with no context at all, defaultErrorView is
                    // used.
                    if (user != null && !user.isLogout()) {
                        request.setAttribute("_viewReferer", defaultErrorView);
                    } else {
                        request.setAttribute("_viewReferer",
                                defaultPublicErrorView);
                    }
                } else {
                    request.setAttribute("_viewReferer", defaultErrorView);
                }
            } else {
                request.setAttribute("_viewReferer", referer);
            }
            if (context instanceof OriginalDataInterface) {
                Map dataMap = null;
                if (context != null) {
                    dataMap = context.getDataMap();
                } else {
                    dataMap = new HashMap(3);
                }
                dataMap.put(exceptionAttribute, exception);
                dataMap.put(exceptionMessageAttribute, resolverMessages(
                        applicationContext, request, locale, exception));
                Map originalData = ((OriginalDataInterface) context)
                        .getOriginalData();
                // The submitted "_viewReferer" request parameter is kept with the original data;
                // it is null when the request has no such parameter.
                originalData.put("_viewReferer", request
                        .getParameter("_viewReferer"));
                dataMap.put("_dataMap", originalData);
                return dataMap;
            }
        } else {
            log.error("", exception);
            if (referer == null) {
                if (context != null) {
                    User user = context.getUser();
                    if (user != null && !user.isLogout()) {
                        request.setAttribute("_viewReferer", defaultErrorView);
                    } else {
                        request.setAttribute("_viewReferer",
                                defaultPublicErrorView);
                    }
                } else {
                    request.setAttribute("_viewReferer", defaultErrorView);
                }
            } else {
                request.setAttribute("_viewReferer", referer);
            }
        }
        // Reached whenever no earlier branch returned, including validation errors without a view
        // and cached mode with a context lacking original data.
        Map dataMap = null;
        if (context != null) {
            dataMap = context.getDataMap();
        } else {
            dataMap = new HashMap(3);
        }
        dataMap.put(exceptionAttribute, exception);
        dataMap.put(exceptionMessageAttribute, resolverMessages(
                applicationContext, request, locale, exception));
        return dataMap;
    }

    /**
     * The key and fallback text start as the exception message; a Messageable supplies its own
     * key, default message and args, with the first arg localized in place. If the lookup fails
     * the default message is returned, and if anything else fails, the key.
     */
    protected Object resolverMessages(ApplicationContext messageSource,
            HttpServletRequest request, Locale locale, Exception exception) {
        String key = exception.getMessage();
        try {
            Object[] params = null;
            String defaultMessage = exception.getMessage();
            if (exception instanceof Messageable) {
                Messageable message = (Messageable) exception;
                key = message.getMessageKey();
                defaultMessage = message.getDefaultMessage();
                params = message.getArgs();
                if (params != null && params.length >= 1) {
                    try {
                        // If the first argument cannot be localized, for example a non-numeric
                        // index inside brackets, it is left as it was.
                        params[0] = resolveMessage(messageSource, params[0]
                                .toString(), locale);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            try {
                return messageSource
                        .getMessage(key, params, locale);
            } catch (Exception e) {
                // ignore
            }
            return defaultMessage;
        } catch (Exception e) {
            // ignore
        }
        return key;
    }

    /**
     * One entry per collected validation failure (ErrorListTag writes them as JSON): its message
     * key, its field (the first message argument) and its localized message.
     */
    private List resolveMessageList(ApplicationContext messageSource, HttpServletRequest request,
            Locale locale, MultiValidationRuntimeException exception) {
        List list = new ArrayList();
        // Each collected failure is expected to be an Exception, because of this cast.
        for (Iterator it = exception.getExceptionList().iterator(); it.hasNext();) {
            Exception e = (Exception) it.next();
            Map item = new LinkedHashMap();
            if (e instanceof Messageable) {
                Object[] args = ((Messageable) e).getArgs();
                item.put(Constants.DEFAULT_EXCEPTION_MSGCODE_ATTRIBUTE, ((Messageable) e).getMessageKey());
                // A failure without arguments gets a null field name.
                item.put(Constants.DEFAULT_EXCEPTION_FIELDNAME_ATTRIBUTE, args == null || args.length == 0 ? null : args[0]);
            }
            item.put(Constants.DEFAULT_EXCEPTION_MSG_ATTRIBUTE, resolverMessages(messageSource, request, locale, e));
            list.add(item);
        }
        return list;
    }

    /**
     * With default messages, "items[2].name" gives "No." + 3 + "Record" + "items" + " " + the
     * resolved "name", so "No.3Recorditems name"; the index is shown one-based.
     */
    private String resolveMessage(ApplicationContext messageSource,
            String resource, Locale locale) {
        int j = resource.indexOf('[');
        // Requires j > 0, so a string starting with '[' is looked up whole as a key.
        if (j > 0) {
            String key = resource.substring(0, j);
            String keyMessage = messageSource.getMessage(key, null, key,
                    locale);
            String itemMessage = messageSource.getMessage("[", null, "No.",
                    locale);
            String itemMessage2 = messageSource.getMessage("]", null, "Record",
                    locale);
            String itemMessage3 = messageSource.getMessage(".", null, " ",
                    locale);
            int k = resource.indexOf(']');
            String value = null;
            // "items[2]" leaves nothing after the ']' (k + 2 exceeds the length), so no separator
            // or tail is added, giving "No.3Recorditems".
            if (k > 0 && k > j) {
                String str = resource.substring(j + 1, k);
                int i = Integer.parseInt(str) + 1;
                String message2 = k + 2 <= resource.length() ? resource.substring(k + 2) : null;
                value = new StringBuffer(itemMessage).append(i).append(
                        itemMessage2).append(keyMessage).append(message2 == null ? "" : itemMessage3
                        + resolveMessage(messageSource, message2, locale))
                        .toString();
            } else {
                // Without a closing bracket after '[', only the key part is localized and the rest
                // is appended verbatim; "items[x" gives the localized "items" followed by "[x".
                value = new StringBuffer(keyMessage).append(resource
                        .substring(j)).toString();
            }
            return value;
        } else {
            // The whole string serves as both key and default, so an unknown key comes back
            // unchanged.
            return messageSource.getMessage(resource, null, resource, locale);
        }

    }

    public void setDefaultErrorView(String defaultErrorView) {
        this.defaultErrorView = defaultErrorView;
    }

    /**
     * Maps message keys to view names; it is consulted only after the transaction's http channel
     * map.
     */
    public void setMapping(Map viewMapping) {
        this.viewMapping = viewMapping;
    }

    public void setExceptionAttribute(String exceptionAttribute) {
        this.exceptionAttribute = exceptionAttribute;
    }

    public void setExceptionMessageAttribute(String exceptionMessageAttribute) {
        this.exceptionMessageAttribute = exceptionMessageAttribute;
    }

    public void setDefaultAjaxErrorView(String defaultAjaxErrorView) {
        this.defaultAjaxErrorView = defaultAjaxErrorView;
    }

    public void setCacheDataForErrorPage(boolean cacheDataForErrorPage) {
        this.cacheDataForErrorPage = cacheDataForErrorPage;
    }

    public void setBackToInputForValidationError(boolean inputForValidationError) {
        this.backToInputForValidationError = inputForValidationError;
    }
    public void setDefaultPublicErrorView(String defaultPublicErrorView) {
        this.defaultPublicErrorView = defaultPublicErrorView;
    }

}
