package com.melvitix.pe.channel.http;

/**
 * tag中cssStyle属性引用特定样式的标识符的内容.
 * 
 */
public interface CSSResource {
  /**
   * 得到css的path.
   * 
   * @return css的path
   */
  String getCSSPath();
  
  /**
   * 得到css的内容.
   * 
   * @return css内容
   */
  String getCSSContent();
}
