/*
 * A static initializer reads /extern/transform.properties once and sets mapping, pathPrefix, debug
 * and an optional transformer name on one shared XmlElementFactory. getTransformer then looks up
 * that single name in it, so every caller shares the same configuration.
 */
package com.melvitix.pe.transform;

import com.melvitix.pe.util.config.FileProperties;
import com.melvitix.pe.util.config.xml.XmlElementFactory;

import java.util.Properties;

public class StaticExternTransformerFactory {

  private static XmlElementFactory xmlElementFactory = new XmlElementFactory();

  /**
   * Used when the properties give no transformerName.
   */
  private static String transformerName = "externAliasutf8";

  static {
    // use FileProperties to look up the parser configuration
    Properties properties = new FileProperties("/extern/transform.properties");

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
      // Boolean.valueOf yields true only for "true" in any case; any other text turns debug off.
      xmlElementFactory.setDebug(Boolean.valueOf(s).booleanValue());
    }
    s = properties.getProperty("transformerName");
    if (s != null) {
      transformerName = s;
    }
  }

  /**
   * Protected so the class is used only through its static method.
   */
  protected StaticExternTransformerFactory() {
    // avoid be instantiated...
  }

  public static Transformer getTransformer() {
    Transformer transformer = (Transformer) xmlElementFactory
        .getElement(transformerName);
    return transformer;
  }
}
