/*
 * Listener callbacks for an attribute being added, removed or replaced, each given an
 * AttributeEvent.
 */
package com.talnolio.javarebel;

import java.util.EventListener;

public interface AttributeListener extends EventListener {

  void attributeAdded (AttributeEvent ae);
  void attributeRemoved (AttributeEvent ae);
  void attributeReplaced (AttributeEvent ae);
}
