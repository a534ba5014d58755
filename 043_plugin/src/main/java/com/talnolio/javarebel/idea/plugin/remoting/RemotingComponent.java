/*
 * Per-module component that owns a RemotingEngineProvider and checks the module's JRebel facet
 * before synchronizing through the engine. JNotifyFileListener calls reinit when the module's
 * rebel.xml changes.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleComponent;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.JRebelFacetMissing;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingEngineCantBeStartedException;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingIllegalStateException;

import org.jetbrains.annotations.NotNull;

public class RemotingComponent implements ModuleComponent {

  private static Log log = Log.getInstance("Remoting");

  private Module module;
  private JRebelFacet facet;

  private RemotingEngineProvider engine;

  public RemotingComponent(Module module) {
    this.module = module;
    engine = new RemotingEngineProvider(module);

    facet = JRebelFacet.getInstance(module);
  }

  /**
   * Reads the facet again on each call because it can be added or removed after construction. If
   * it is missing or not ready, a result is reported to SyncResultManager and an exception is
   * thrown; only otherwise does the engine synchronize.
   */
  public void synchronize() throws Exception {
    facet = JRebelFacet.getInstance(module);

    SyncResultManager srm = SyncResultManager.getInstance(module.getProject());
    if (facet == null) {
      srm.notifyResult(3, module);
      throw new JRebelFacetMissing("JRebel Facet must be enabled to use remoting.");
    }
    else if (!facet.isReadyToRemote()) {
      srm.notifyResult(1, module);
      throw new RemotingIllegalStateException("Configure remoting from JRebel Facet");
    }

    engine.getEngine().synchronize();
  }

  public Module getModule() {
    return module;
  }

  public void projectOpened() {
    if (facet == null) {
      return;
    }
    if (facet.getConfigurationProxy().getUrl() == null) {
      return;
    }

  }

  public void projectClosed() {
  }

  public void moduleAdded() {
  }

  public void initComponent() {
  }

  /**
   * Disposes the engine and drops every reference, so no other method can be used afterwards.
   */
  public void disposeComponent() {
    module = null;
    engine.dispose();
    engine = null;
    facet = null;
  }

  /**
   * getEngine is called with false; any exception, including one from getActionList, becomes null,
   * so callers must handle null.
   */
  public ActionList getActionList() {
    try {
      return engine.getEngine(false).getActionList();
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Synchronized on the component, so reinits from rebel.xml events run one after another. The
   * engine is reset, then fetched again; if it cannot start, the reason is logged at info level
   * and not thrown.
   */
  public void reinit() {
    synchronized (this) {
      engine.reinit();
      try {
        engine.getEngine();
      } catch (RemotingEngineCantBeStartedException e) {
        log.info(e.getMessage());
      }
    }
  }

  @NotNull
  public String getComponentName() {
    return "remoting";
  }
}
