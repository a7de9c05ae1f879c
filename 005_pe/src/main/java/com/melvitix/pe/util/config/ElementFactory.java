package com.melvitix.pe.util.config;

public interface ElementFactory {
  /**
   * Looks up an element by name; addElement registers one under a key.
   */
  public Element getElement(String elementName);
  public boolean getDebug();
  public void addElement(String key, Element element);
}
