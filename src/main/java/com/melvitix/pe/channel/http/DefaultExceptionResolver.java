package com.melvitix.pe.channel.http;

import com.melvitix.pe.core.Messageable;
import com.melvitix.pe.validation.ValidationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * 默认的异常处理器.
 * 
 * 当CSII的{@link ValidationException}时, 返回到本次请求的referer表示的页面,
 * 并把{@link ValidationException}保存入返回的ModelAndView中以供显示表单错误信息. 
 * 对于其他的Exception, 使用<code>exceptionMappings</code>属性表示的mapping返回, 
 * 如果没有找到匹配的mapping,则返回到<code>defaultErrorView</code>所表示的页面.
 * 对于无法确定默认处理页面的异常。则<code>resolveException</code>方法返回<code>null</code>.
 * 
 * 其中, 对CSII的{@link ValidationException}来说, 属性<code>exceptionMappings</code>
 * 将不起作用; 没有referer时返回到<code>defaultErrorView</code>.
 * 
 */
public class DefaultExceptionResolver extends ApplicationObjectSupport
  implements HandlerExceptionResolver, Ordered {
  /**
   * 默认的异常class存放在model中的名字.
   */
  public static final String DEFAULT_EXCEPTION_ATTRIBUTE = "_exception";
  
  /**
   * 默认的异常message存放在model中的名字.
   */
  public static final String DEFAULT_EXCEPTION_MSG_ATTRIBUTE = "_exceptionMessage";
  
  /**
   * 初始化logger.
   */
  protected final Log logger = LogFactory.getLog(getClass());
  
  /**
   * Integer.MAX_VALUE places this resolver after all other ordered resolvers unless setOrder is
   * called.
   */
  private int order = Integer.MAX_VALUE;
  
  /**
   * 异常类型到view名称（即LOGICAL_NAME）的映射.
   */
  private Map exceptionMappings;
  
  /**
   * 默认的view名称（即LOGICAL_NAME）.
   */
  private String defaultErrorView;
  
  /**
   * handlers的名称.
   */
  private List mappedHandlers;
  
  /**
   * 异常信息存放model中的名字.
   */
  private String exceptionAttribute = DEFAULT_EXCEPTION_ATTRIBUTE;
  
  /**
   * 异常message存放model中的名字.
   */
  private String exceptionMessageAttribute = DEFAULT_EXCEPTION_MSG_ATTRIBUTE;
  
  
  /**
   * 设置处理的顺序.
   * @param order the order to process
   */
  public void setOrder(int order) {
    this.order = order;
  }
  
  /**
   * 获得处理的顺序.
   * @return The order of the process
   */
  public int getOrder() {
    return order;
  }
  
  /**
   * exceptionMappings属性赋值函数.
   * 
   * @param properties exception mapping properties.
   * @throws ClassNotFoundException 
   *          if we cannot find proper class  
   */
  public void setExceptionMappings(Properties properties) throws ClassNotFoundException {
    // Each call replaces the whole mapping. Class names are loaded and initialized here through
    // the context class loader. An unknown name therefore fails at configuration time with
    // ClassNotFoundException, not when an exception is resolved.
    this.exceptionMappings = new HashMap();
    for (Iterator it = properties.keySet().iterator(); it.hasNext();) {
      String exceptionClass = (String) it.next();
      String viewName = properties.getProperty(exceptionClass);
      Class clazz = Class.forName(exceptionClass, true, Thread.currentThread().getContextClassLoader());
      this.exceptionMappings.put(clazz, viewName);
    }
  }
  
  /**
   * defaultErrorView属性赋值函数.
   * 
   * @param defaultErrorView the default error view name.
   */
  public void setDefaultErrorView(String defaultErrorView) {
    this.defaultErrorView = defaultErrorView;
    logger.info("Default error view is '" + this.defaultErrorView + "'");
  }
  
  /**
   * mappedHandlers属性赋值函数.
   * 
   * @param mappedHandlers list of mappedHandlers
   */
  public void setMappedHandlers(List mappedHandlers) {
    this.mappedHandlers = mappedHandlers;
  }
  
  /**
   * exceptionAttribute属性赋值函数.
   * 
   * @param exceptionAttribute the ExceptionAttribute
   */
  public void setExceptionAttribute(String exceptionAttribute) {
    this.exceptionAttribute = exceptionAttribute;
  }
  
  /**
   * exceptionMessageAttribute属性赋值函数.
   * 
   * @param exceptionMessageAttribute the ExceptionMessageAttribute
   */
  public void setExceptionMessageAttribute(String exceptionMessageAttribute) {
    this.exceptionMessageAttribute = exceptionMessageAttribute;
  }
  
 
  /**
   * 异常处理函数.
   * 
   * @param request the HttpServletRequest
   * @param response the HttpServletResponse
   * @param handler the Object to handler
   * @param ex the Exception needed to processd
   * @return view the ModelAndView 
   * @see org.springframework.web.servlet.HandlerExceptionResolver
   */
  public ModelAndView resolveException(HttpServletRequest request,
    HttpServletResponse response, Object handler, Exception ex) {
    // The message is resolved before a view is chosen, so every returned model carries it.
    Map data = new HashMap(7);
    data.put(this.exceptionMessageAttribute, resolveMessage(request, ex));
    Class evclazz = ValidationException.class;
    // Validation errors bypass exceptionMappings and mappedHandlers. Without a referer they fall
    // through to defaultErrorView.
    if (evclazz.isInstance(ex)) {
      String referer = RequestUtils.getReferer(request);
      if (referer != null) {
        // The original request data is merged after the message. A field with the same name as the
        // message attribute replaces it.
        data.putAll(RequestUtils.getOriginalData(request));
        return createView(referer, data, ex);
      }
    } else if (exceptionMappings != null && 
      (mappedHandlers == null || mappedHandlers.contains(handler))) {
      // HashMap iteration order is undefined. If both a class and its superclass are mapped, which
      // view is returned is not determined by the properties.
      for (Iterator it = exceptionMappings.keySet().iterator();
        it.hasNext();) {
        Class exceptionType = (Class) it.next();
        if (exceptionType.isInstance(ex)) {
          return createView((String) exceptionMappings.get(exceptionType),
            data, ex);
        }
      }
    }
    if (defaultErrorView != null) {
      return createView(defaultErrorView, data, ex);
    }
    // Returning null lets Spring try the next resolver in order.
    return null;
  }

  /**
   * 创建ModelAndView, 由<code>resolveException</code>调用.
   * 
   * @param viewName view名称
   * @param model the model's name
   * @param ex the Exception
   * @return ModelAndView
   */
  protected ModelAndView createView(String viewName, Map model, Exception ex) {
    ModelAndView resultModelAndView = new ModelAndView(viewName, model);
    // A null or empty attribute name leaves the exception out of the model.
    if (exceptionAttribute != null && exceptionAttribute.length() > 0) {
      resultModelAndView.addObject(exceptionAttribute, ex);
    }
    return resultModelAndView;
  }

  /**
   * 得到传递给页面的异常错误信息.
   * 
   * @param request HttpServletRequest
   * @param ex the Exception
   * @return Object the Exception Message
   */
  protected Object resolveMessage(
    final HttpServletRequest request, final Exception ex) {
    // This is the fallback returned if localization throws.
    String message
      = ex.getMessage();
    try {
      final Locale locale = RequestContextUtils.getLocale(request);
      Object[] args = null;
      String defaultMsg = ex.getMessage();
      
      // For Messageable the key and default come from the exception. The first argument is itself
      // localized as a message key; if that fails, the argument is kept as is.
      if (ex instanceof Messageable) {
        Messageable ime = (Messageable) ex;
        message = ime.getMessageKey();
        defaultMsg = ime.getDefaultMessage();
        args = ime.getArgs();
        if (args != null && args.length >= 1) {
          try {
            args[0] = getApplicationContext().getMessage(
              args[0].toString(), null, locale);
          } catch (Exception e) {
            // ignore
          }
        }
      }
      // If this throws, message keeps its last value. For a Messageable that value is the message
      // key, not the exception text.
      message = getApplicationContext().getMessage(
        message, args, defaultMsg, locale);
    } catch (final Exception nsme) {
      // 无法取得本地化信息时返回已有的message
    }
    return message;
  }

}
