package com.melvitix.pe.channel.http;

import java.util.Locale;

import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;

/**
 * 下载文件视图解析器.
 * 
 */
public class DownloadViewResolver implements ViewResolver {
  /**
   * 对所有视图名称返回的下载视图.
   */
  private View view;
  
  /*
   * (non-Javadoc)
   * 
   * @see org.springframework.web.servlet.ViewResolver#resolveViewName(java.lang.String,
   *      java.util.Locale)
   */
  public View resolveViewName(String viewName, Locale locale) throws Exception {
    // Name and locale are ignored, and every name gets the same view. Until setView is called this
    // returns null, which lets Spring consult other resolvers.
    return view;
  }
  
  /**
   * 获取view的值.
   * 
   * @return the View
   */
  public View getView() {
    return view;
  }
  
  /**
   * 设置view的值.
   * 
   * @param view
   *          the View
   */
  public void setView(View view) {
    this.view = view;
  }
}
