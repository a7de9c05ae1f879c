package com.melvitix.pe.util.config;

import org.springframework.context.ApplicationContext;

public interface ElementFactory {
  /**
   * Looks up an element by name; addElement registers one under a key.
   */
  public Element getElement(String elementName);
  public boolean getDebug();
  public void addElement(String key, Element element);
  /** The context that resources and classes are loaded through; null when there is none. */
  public ApplicationContext getApplicationContext();
}
