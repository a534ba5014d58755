/*
 * Callback through which the table model shows a timed message and repaints one module's details.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow;

import com.intellij.openapi.module.Module;

public interface MessageShower {

  public void showMessage(final String msg, final int timeout);

  void repaintModuleInfo(Module module);

}
