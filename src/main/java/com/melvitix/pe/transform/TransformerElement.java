/*
 * Base for transformer elements that have no children. Every child method does nothing or returns
 * null; TransformerListNode and TransformerMapNode override them with real storage.
 */
package com.melvitix.pe.transform;

import com.melvitix.pe.util.config.AbstractElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class TransformerElement extends AbstractElement implements
               Transformer {

      /**
       * Logger named after the runtime subclass, not this class.
       */
      protected Log log = LogFactory.getLog(getClass());

      public void addChild(Object child) {

      }

      public Object[] getChildren() {
            return null;
      }

      public Object getChild(int index) {
            return null;
      }

      public Object getChild(String name) {
            return null;
      }

      public void addChild(int index, Object child) {

      }

      public void removeChild(int index) {

      }

      public void removechild(Object child) {

      }

}
