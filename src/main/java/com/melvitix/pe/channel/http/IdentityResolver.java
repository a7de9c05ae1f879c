package com.melvitix.pe.channel.http;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 交易码解析的接口
 * 
 */
public interface IdentityResolver {
  /** 根据用户的Service请求获得交易码
  * @param request HttpServletRequest
  * @param params the given Parameters
  * @return 交易码
  */
  public String getIdentity(HttpServletRequest request, Map params);
}
