package com.melvitix.pe.channel.http;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.CoreController;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.User;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * 
 * 
 * 此类实现了Http渠道的Controller.
 * 
 */
public class DefaultController extends AbstractController implements Controller {
  /**
   * 在request中给出请求的页面, 以便下次请求回此页面.
   */
  public static final String VIEW_REFERER_ATTRIBUTE = "_viewReferer";
  
  /**
   * 在request中设置所有常量对象，为sql增加常量支持.
   */
  public static final String CONSTANTSMAP_REFERER_ATTRIBUTE = "_constantsMap";
  
  /**
   * 初始化logger.
   */
  protected final Log logger = LogFactory.getLog(getClass());
  
  
  /**
   * Defaults to TransactionIdResolver. setIdResolver replaces it, for example with
   * ExtendedTrsIdResolver.
   */
  private IdentityResolver identityResolver = new TransactionIdResolver();
  
  private CoreController coreController;
  
  //常量表
  private Map constantsMap;
  
  //登录页面的view名称
  private String loginView = "login";
  
  //按stream处理的Content-Type
  private Set streamMIMETypes = new HashSet(); 
    
  /**
   * 构造器，加入默认的stream类型 .
   */
  public DefaultController(){
    // The default stream type is added here. setStreamMIMETypes only adds to the set, so this
    // entry always stays.
    streamMIMETypes.add("application/stream");
  }
  
  /**
   * 设置coreController.
   * 
   * @param coreController 要设置的coreController
   */
  public void setCoreController(CoreController coreController) {
    this.coreController = coreController;
  }
  
  /**
   * 实现Controller handleRequestInternal.
   * 
   * @param request The HttpServletRequest
   * @param response The HttpServletResponse
   * @return ModelAndView the ModelAndView
   * @throws Exception
   *           any exception happend during the run time
   * @see org.springframework.web.servlet.mvc.Controller#handleRequest(javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse)
   */
  public ModelAndView handleRequestInternal(
    final HttpServletRequest request, HttpServletResponse response)
    throws Exception {
    // Declared outside the try so that finally can publish it. It stays null if identity, locale
    // or context construction throws.
    Context context = null;
    // 	获得tranId信息
    try {
      // Null params means only the id is resolved and no extra action parameters are collected.
      String id = identityResolver.getIdentity(request, null);
      //	获得locale.
      Locale locale = RequestContextUtils.getLocaleResolver(request)
        .resolveLocale(request);
      // 构造context
      context = new LocalServletContext(id, request, locale, streamMIMETypes, response);
      //在request中给出请求的页面, 以便下次请求回此页面
      request.setAttribute(VIEW_REFERER_ATTRIBUTE, request.getParameter(VIEW_REFERER_ATTRIBUTE));
      User user = context.getUser();
      
      //用户已注销则使session失效并返回登录页面
      if (user != null && user.isLogout()){
        // The finally block repeats this logout check after the return below. The session is
        // therefore invalidated a second time there, inside a catch-all.
        try{
          request.getSession().invalidate();
        } catch (NullPointerException e){
          //当session已经无效的时候,调用getSession会抛出NPE, 在此忽略即可.
          //什么也不用作.
        }
        // The login view gets no model, and preExecute, coreController and afterExecute are all
        // skipped.
        return new ModelAndView(this.getLoginView(),null);
      }
      //excute前预处理
      preExecute(request, response, context, locale);
            
      // execute
      coreController.execute(context);

      // execute后预处理
      afterExecute(request, response, context, locale);
      
      // 构造ModelAndView
      String viewName = resolveViewName(context);
      // This overwrites the referer copied from the request parameter, so the rendered page sees
      // its own view name.
      request.setAttribute(VIEW_REFERER_ATTRIBUTE, viewName);
      // The view name is null when the http channel has no key for the state.
      return new ModelAndView(viewName, context.getDataMap());
    } finally {
      //把Context加入到request中
      request.setAttribute("_PEContext", context);    
      //把常量表加入到request中
      request.setAttribute(CONSTANTSMAP_REFERER_ATTRIBUTE, getConstantsMap());
      //用户已注销则使session失效
      User user = context == null ? null : context.getUser();
      // This runs on every exit, including exceptions from execute. A user marked logged out
      // during execution also loses the session. The check is skipped when context construction
      // failed and context is null.
      if(user != null && user.isLogout()) {
        try {
          request.getSession().invalidate();
        } catch (Exception e) {
        }
      }
    }
  }
  
  /** 
   * 调用Controller之前，提供给transactionConfig预处理的函数，
   * 实例可以预置一些框架的session参数.
   * @param request Http请求
   * @param context the Context
   * @param locale the Locale
   * @param response HttpServletResponse
   * @throws PeException e the PeException
   */
   protected void preExecute(
    HttpServletRequest request, HttpServletResponse response, Context context, Locale locale)
    throws PeException{
   }
  
  /** 
   * 处理了controller之后，提供给transactionConfig使用.
   * @param request HttpServletRequest
   * @param context the Context
   * @param locale the Locale
   * @param response HttpServletResponse
   * @throws PeException e the PeException
   */
    protected void afterExecute(
    HttpServletRequest request, HttpServletResponse response, Context context, Locale locale)
    throws PeException{
  }
  
  /**
   * 得到视图名称:对于success, view名称为该transaction对http渠道所定义的success属性的值;
   * 对于错误状态为error属性的值;
   * 否则为该transaction对http渠道所定义的successnnnnn属性的值.
   * 
   * @param context the Context
   * @return 视图名称
   */
  protected String resolveViewName(Context context) {
    // State 0 maps to "success" and 99999 to "error". Any other state n maps to "success" + n,
    // e.g. state 2 looks up "success2". A missing key gives null.
    int state = context.getState();
    // The transaction config must declare an "http" channel; otherwise chn is null and the lookup
    // throws NullPointerException.
    Map chn = (Map) context.getTransactionConfig().getChannels().get("http");
    switch (state) {
      case 0:
        return (String) chn.get("success");
      
      case 99999:
        return (String) chn.get("error");
      
      default:
        return (String) chn.get("success" + state);
    }
  }
    
  /**
   * Return the name of login view name
   * 
   * @return String login view name
   */
  public String getLoginView() {
    return loginView;
  }

  /**
   * Set the name of login view 
   *  
   * @param loginView the name of login view
   */
  public void setLoginView(String loginView) {
    this.loginView = loginView;
  }
  
  /**
   * Return the constantsMap for framework.
   * 
   * @return Map
   */
  public Map getConstantsMap() {
    return constantsMap;
  }

  /**
   * Set up the constantsMap.
   *  
   * @param constantsMap Map
   */
  public void setConstantsMap(Map constantsMap) {
    this.constantsMap = constantsMap;
  }

  /**
   * 得到IdentityResolver.
   * @return IdentityResolver
   */
  public IdentityResolver getIdResolver() {
    return identityResolver;
  }
  
  /**
   * 设置IdentityResolver.
   * @param identityResolver The IdentityResolver
   */
  public void setIdResolver(IdentityResolver identityResolver) {
    this.identityResolver = identityResolver;
  }
    
  /**
   * 设置附加的 stream 类型的Content-Type.
   * @param types 附加的 stream 类型的Content-Type
   * 
   */
  public void setStreamMIMETypes(Set types){
    // Null is ignored. New types are merged into the existing set and never replace the default.
    if(types != null){
      streamMIMETypes.addAll(types);
    }
  }
}
