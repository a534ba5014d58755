/*
 * Receives timed messages and module repaint requests from the table model.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow;

import com.intellij.openapi.module.Module;

public interface MessageShower {

  void showMessage(String message, long millisToShow);

  void repaintModuleInfo(Module module);
}
