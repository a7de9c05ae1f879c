/*
 * Transformer element that keys its children by their getName. Index-based methods do nothing or
 * return null.
 */
package com.melvitix.pe.transform;

import java.util.HashMap;
import java.util.Map;

public abstract class TransformerMapNode extends TransformerElement {
  
  private Map childrenByName = new HashMap();
  
  public void addChild(Object child) {
    TransformerElement element = (TransformerElement) child;
    // Non-TransformerElement children throw ClassCastException; a duplicate name replaces the
    // earlier child.
    childrenByName.put(element.getName(), child);
  }
  
  public Object[] getChildren() {
    // HashMap order, not insertion order.
    return childrenByName.values().toArray();
  }
  
  public Object getChild(int index) {
    return null;
  }
  
  public Object getChild(String name) {
    return childrenByName.get(name);
  }
  
  public void addChild(int index, Object child) {
  }
  
  public void removeChild(int index) {
  }
  
  public void removechild(Object child) {
  }

}
