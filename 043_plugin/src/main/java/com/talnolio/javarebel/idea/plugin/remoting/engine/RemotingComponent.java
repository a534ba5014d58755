/*
 * Ties a module's remoting file event processor to the module's lifecycle. The constructor creates
 * a processor only when the module has a JRebel facet with remote server support enabled.
 * projectClosed and disposeComponent both dispose the processor, and projectClosed also removes
 * the module's hash cache from IntellijRemoteStateManager.
 */
package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleComponent;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteStateManager;

import org.jetbrains.annotations.NotNull;

/**
 * Module component that manages the remoting file event processor of its module.
 */
public class RemotingComponent implements ModuleComponent {
  private final Module module;
  /**
   * Read once in the constructor; no shown method refreshes it, so later facet changes are not
   * seen here.
   */
  private JRebelFacet facet;

  public RemotingComponent(final Module module) {
    this.module = module;
    facet = JRebelFacet.getInstance(module);

    if (facet != null && facet.isRemoteServerSupportEnabled()) {
      // remote server support is enabled for this module
      IntellijFileEventProcessorManager.getInstance().createProcessor(module);
    }
  }

  public Module getModule() {
    return module;
  }

  public void projectOpened() {
  }

  public void projectClosed() {
    // The same dispose is also called from disposeComponent, so it can run twice for one module.
    IntellijFileEventProcessorManager.getInstance().dispose(module);
    IntellijRemoteStateManager.getInstance().removeHashCache(module);
  }

  public void moduleAdded() {
  }

  public void initComponent() {
  }

  public void disposeComponent() {
    IntellijFileEventProcessorManager.getInstance().dispose(module);
  }

  @NotNull
  public String getComponentName() {
    return "remoting";
  }
}
