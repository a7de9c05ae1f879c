/*
 * Transformer element that keeps its children in insertion order in a list and accesses them by
 * index.
 */
package com.melvitix.pe.transform;

import java.util.ArrayList;
import java.util.List;

public abstract class TransformerListNode extends TransformerElement {
  
  protected List children = new ArrayList();
  
  public void addChild(Object child) {
    children.add(child);
  }
  
  public Object[] getChildren() {
    return children.toArray();
  }
  
  public Object getChild(int index) {
    // Out-of-range indexes throw the list's IndexOutOfBoundsException.
    return children.get(index);
  }
  
  public Object getChild(String name) {
    // Children have no names here, so lookup by name always gives null.
    return null;
  }
  
  public void addChild(int index, Object child) {
    children.add(index, child);
  }
  
  public void removeChild(int index) {
    children.remove(index);
  }
  
  public void removechild(Object child) {
    // Removes only the first equal child.
    children.remove(child);
  }

}
