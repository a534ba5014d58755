/*
 * Listener callbacks for a source being opened or closed, each given a SourceEvent.
 */
package com.talnolio.javarebel;

import java.util.EventListener;

public interface SourceListener extends EventListener {

  void sourceOpened (SourceEvent sse);
  void sourceClosed (SourceEvent sse);
}
