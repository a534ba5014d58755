/*
 * Event object with an EventSource as its source and no other data.
 */
package com.talnolio.javarebel;

import java.util.EventObject;

public class SourceEvent extends EventObject {

  public SourceEvent (EventSource source) {
    super (source);
  }
}
