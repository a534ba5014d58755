package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingEngineCantBeStartedException;
import com.talnolio.jrebel.remoting.Project;

/**
 * Builds one RemotingEngine per module lazily and replaces it on demand.
 */
public class RemotingEngineProvider {
  private static final Log log = Log.getInstance("Remoting");

  private RemotingEngine engine;
  private Module module;

  public RemotingEngineProvider(Module module) {
    this.module = module;
  }

  /**
   * Builds an engine when there is none, or when initializeIfNoListeners is set and the current
   * engine reports its listeners as not initialized. The current engine is disposed first, so this
   * throws if the new one cannot be built.
   */
  public RemotingEngine getEngine(boolean initializeIfNoListeners) throws RemotingEngineCantBeStartedException {
    if (engine == null || (initializeIfNoListeners && !engine.isListenerInitialized())) {
      reinit();
      initEngine();
      if (engine == null) {
        throw new RemotingEngineCantBeStartedException();
      }
    }

    return engine;
  }

  /**
   * On failure or a null remote project, engine stays null and the error is only logged.
   */
  private void initEngine() {
    try {
      Project remoteProject = IDEAProjectBuilder.build(module);
      log.debug("Creating new remote project instance! " + remoteProject);
      if (remoteProject != null) {
        engine = new RemotingEngine(remoteProject, module);
      }
    } catch (Exception ex) {
      log.error(ex);
    }
  }

  /**
   * Disposes the engine and drops it, so the next getEngine builds a new one.
   */
  public void reinit() {
    if (engine != null) {
      engine.dispose();
    }
    engine = null;
  }

  public void dispose() {
    reinit();
    module = null;
  }

  public RemotingEngine getEngine() throws RemotingEngineCantBeStartedException {
    return getEngine(true);
  }
}
