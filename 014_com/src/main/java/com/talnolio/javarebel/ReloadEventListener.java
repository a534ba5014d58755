/*
 * Listener with callbacks for added and removed updates; because it is an EventListener,
 * SwingStateCopier skips fields of this type when it copies state.
 */
package com.talnolio.javarebel;

import java.util.EventListener;

public interface ReloadEventListener extends EventListener {

  void handleAdded(UpdateEvent updateEvent);

  void handleRemoved(UpdateEvent updateEvent);
}
