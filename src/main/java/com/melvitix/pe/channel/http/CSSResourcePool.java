package com.melvitix.pe.channel.http;

/**
 * css资源池, 根据设置的cssStyle获得CSSResource.
 * 
 */
public interface CSSResourcePool {
  /**
   * Interface fields are implicitly public static final, so this is a constant shared by all
   * implementations.
   */
  String CSSResourcePoolName = "_CSIICSSResourcePool";
  
  /**
   * 获得css资源对象.
   * 
   * @param id css资源池中css项目的id
   * @return css资源对象
   */
  CSSResource getResource(String id);
}
