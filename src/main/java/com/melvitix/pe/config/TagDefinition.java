/*
 * Holds one node of a tag definition tree: its tag name, an optional interface list and default
 * class, named typed attributes, and named child element definitions that point back to their
 * parent. TagDefinitionRegister builds these trees and sets name, type and key on child element
 * definitions to describe how the element appears inside its parent. Top-level definitions have a
 * null parent.
 */
package com.melvitix.pe.config;

import java.util.HashMap;
import java.util.Map;

public class TagDefinition {
  private String tagName;

  private String[] interfaces;

  private String defaultImpl;

  private TagDefinition parent;

  /**
   * A second attribute with the same name replaces the earlier entry.
   */
  private Map attributes = new HashMap(7); // name -> Attribute

  /**
   * Maps element name to child TagDefinition; a duplicate name replaces the earlier child.
   */
  private Map elements = new HashMap(7);

  String name;

  String type;

  String key;

  public TagDefinition(TagDefinition parent, String tagName) {
    this.parent = parent;
    this.tagName = tagName;
  }

  public TagDefinition(TagDefinition parent, String tagName, String defaultImpl) {
    this.parent = parent;
    this.tagName = tagName;
    this.defaultImpl = defaultImpl;
  }

  public TagDefinition(TagDefinition parent, String tagName, String[] interfaces, String defaultImpl) {
    this.parent = parent;
    this.tagName = tagName;
    this.interfaces = interfaces;
    this.defaultImpl = defaultImpl;
  }

  public TagDefinition getParent() {
    return parent;
  }

  public String getTagName() {
    return tagName;
  }

  public String[] getInterfaces() {
    return interfaces;
  }

  public String getDefaultImpl() {
    return defaultImpl;
  }

  /**
   * Returns the live map, so changes made by callers change this definition.
   */
  public Map getAttributes() {
    return attributes;
  }

  public void setAttribute(String name, Attribute attribute) {
    attributes.put(name, attribute);
  }

  public Attribute getAttribute(String name) {
    return (Attribute) attributes.get(name);
  }

  public Map getElements() {
    return elements;
  }

  public void setElement(String name, TagDefinition element) {
    elements.put(name, element);
  }

  public TagDefinition getElement(String name) {
    return (TagDefinition) elements.get(name);
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getKey() {
    return key;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Pairs an attribute name with its declared type string, both kept exactly as read from the
   * definitions file.
   */
  public static class Attribute {
    String name;

    String type;

    public Attribute(String name, String type) {
      this.name = name;
      this.type = type;
    }

    public String getName() {
      return name;
    }

    public String getType() {
      return type;
    }
  }
}
