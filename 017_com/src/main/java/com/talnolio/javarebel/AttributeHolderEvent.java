/*
 * Base event that carries an AttributeHolder and uses an EventSource as the event source.
 */
package com.talnolio.javarebel;

import java.util.EventObject;

public class AttributeHolderEvent extends EventObject {

  private AttributeHolder holder;

  public AttributeHolderEvent (EventSource source, AttributeHolder request) {
    super (source);
    holder = request;
  }
}
