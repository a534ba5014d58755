/*
 * A single shared manager that creates an IntellijFileEventProcessor for a module when asked and
 * names it by the module's name. Keeping and finding the processors is left to the generic base
 * class.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;
import com.talnolio.jrebel.remoting.fsobserver.manager.FileEventProcessor;
import com.talnolio.jrebel.remoting.fsobserver.manager.FileEventProcessorManager;

public class IntellijFileEventProcessorManager extends FileEventProcessorManager<Module> {

  private static final IntellijFileEventProcessorManager instance = new IntellijFileEventProcessorManager();

  private IntellijFileEventProcessorManager() {
  }

  public static IntellijFileEventProcessorManager getInstance() {
    return instance;
  }

  @Override
  protected FileEventProcessor createFileEventProcessor(Module module) {
    return new IntellijFileEventProcessor(module);
  }

  @Override
  protected String getName(Module module) {
    return module.getName();
  }
}
