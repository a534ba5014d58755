/*
 * Callback interface notified when a source is added or removed, each call carrying a SourceEvent.
 */
package com.talnolio.javarebel;

import java.util.EventListener;

public interface ChangeListener extends EventListener {
  
  void onAdded(SourceEvent e);
  
  void onRemoved(SourceEvent e);

}
