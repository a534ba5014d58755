/*
 * Declares one callback, provide, which is handed an ActionPair to act on.
 */
package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.talnolio.jrebel.remoting.fsobserver.ActionPair;

public interface FileHandler {
  void provide(ActionPair pair);
}
