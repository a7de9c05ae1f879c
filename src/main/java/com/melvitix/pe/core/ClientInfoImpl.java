/*
 * Plain holder of a request's channel id, remote address and client type, filled either by the
 * three-argument constructor or by the setters.
 */
package com.melvitix.pe.core;

import java.util.Locale;
import java.util.Map;

public class ClientInfoImpl implements ClientInfo
{
  private String channelId;//服务请求来源渠道ID
  private String remoteAddr;//服务请求发起方地址
  private String clientType;//客户端类型

  public ClientInfoImpl()
  {
  }

  public ClientInfoImpl(String channelId, String remoteAddr, String clientType)
  {
    this.channelId = channelId;
    this.remoteAddr = remoteAddr;
    this.clientType = clientType;
  }

  public String getRemoteAddr()
  {
    return this.remoteAddr;
  }

  /**
   * No host lookup is done; the remote address is returned as the host name.
   */
  public String getRemoteHost()
  {
    return getRemoteAddr();
  }

  /**
   * Locale, encoding, protocol, languages and attributes are not stored, so these getters return
   * null and callers must handle that.
   */
  public Locale getLocale()
  {
    return null;
  }

  public String getCharacterEncoding()
  {
    return null;
  }

  public String getProtocol()
  {
    return null;
  }

  public String getLanguages()
  {
    return null;
  }

  public String getClientType()
  {
    return this.clientType;
  }

  public Map getAttributes()
  {
	  return null;
  }

  public String getChannelId()
  {
    return this.channelId;
  }

  public void setChannelId(String channelId) {
    this.channelId = channelId;
  }

  public void setClientType(String clientType)
  {
    this.clientType = clientType;
  }

  public void setRemoteAddr(String remoteAddr)
  {
    this.remoteAddr = remoteAddr;
  }
}
