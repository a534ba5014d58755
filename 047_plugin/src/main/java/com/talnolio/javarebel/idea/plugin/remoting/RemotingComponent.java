/*
 * Per-module entry point for remote synchronization that checks the module's JRebel facet before
 * delegating to the engine from RemotingEngineProvider. synchronize re-fetches the facet each
 * time. When the facet is absent or not ready, it reports a result code through SyncResultManager
 * and throws; otherwise it calls synchronize on the provider's engine. reinit rebuilds the engine
 * under the instance lock and starts it eagerly. disposeComponent disposes the engine and clears
 * the fields.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleComponent;
import com.talnolio.javarebel.idea.plugin.actions.SyncResultManager;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.JRebelFacetMissing;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingEngineCantBeStartedException;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingIllegalStateException;

import org.jetbrains.annotations.NotNull;

public class RemotingComponent implements ModuleComponent {

  private Module module;
  private JRebelFacet facet;
  private Logger log = new Logger();

  private RemotingEngineProvider engine;

  public RemotingComponent(Module module) {
    this.module = module;
    this.engine = new RemotingEngineProvider(module);
    this.facet = JRebelFacet.getInstance(module);
  }

  /**
   * Synchronizes changes to target
   *
   * @throws Exception on some Remoting errors
   */
  public void synchronize() throws Exception {
    facet = JRebelFacet.getInstance(module); // re-fetch the facet

    SyncResultManager srm = SyncResultManager.getInstance(module.getProject());

    // Each failure path reports its own code, 3 or 1, to SyncResultManager before throwing, so the
    // manager is notified before the exception reaches the caller.
    if (facet == null) {
      srm.notifyResult(3);
      throw new JRebelFacetMissing("JRebel facet must be enabled to use remoting.");
    }

    if (!facet.isReadyToRemote()) {
      srm.notifyResult(1);
      throw new RemotingIllegalStateException("Check Remoting panel for problems");
    }
    // The engine is requested from the provider on each call rather than kept in a field here.
    engine.getEngine().synchronize();
  }

  public Module getModule() {
    return module;
  }

  public void projectOpened() {
    if (facet == null) return;
    @SuppressWarnings({"unchecked"})
    JRebelFacetConfiguration c = (JRebelFacetConfiguration) facet.getConfiguration();
    if (c.getUrl() == null) return;
  }

  public void projectClosed() {
  }

  public void moduleAdded() {
  }

  public void initComponent() {
  }

  public void disposeComponent() {
    module = null;

    engine.dispose();
    engine = null;
    facet = null;
  }

  public void reinit() {
    synchronized (this) {
      this.engine.reinit();

      // initialize remoting engine as soon as possible (even before any synchronize() calls)
      try {
        this.engine.getEngine();
      } catch (RemotingEngineCantBeStartedException e) {
        RebelLog.info(e.getMessage());
      }
    }
  }

  @NotNull
  public String getComponentName() {
    return "remoting";
  }
}
