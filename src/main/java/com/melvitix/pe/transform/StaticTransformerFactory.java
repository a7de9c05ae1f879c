/*
 * Reads /transform.properties as UTF-8-decoded InnerProperties, configures a shared
 * XmlElementFactory from it, and hands out transformers by name. It also exposes raw property
 * values.
 */
package com.melvitix.pe.transform;

import com.melvitix.pe.util.config.xml.XmlElementFactory;

import java.util.Properties;

public class StaticTransformerFactory {

  private static XmlElementFactory xmlElementFactory = new XmlElementFactory();

  /**
   * Must be declared before the static block, because static initializers run in textual order and
   * the block reads this field.
   */
  private static Properties properties = new InnerProperties(
      "/transform.properties");
  static {
    String s = properties.getProperty("mapping");
    if (s != null) {
      xmlElementFactory.setMapping(s);
    }
    s = properties.getProperty("pathPrefix");
    if (s != null) {
      xmlElementFactory.setPathPrefix(s);
    }
    s = properties.getProperty("debug");
    if (s != null) {
      xmlElementFactory.setDebug(Boolean.valueOf(s).booleanValue());
    }
  }

  protected StaticTransformerFactory() {
    // avoid be instantiated...
  }

  public static Transformer getTransformer(String name) {
    Transformer transformer = (Transformer) xmlElementFactory.getElement(name);
    return transformer;
  }

  public static String getString(String name) {
    // Returns null when the key is absent.
    return (String) properties.get(name);
  }

}
