/*
 * Keeps at most one remoting engine for a module and rebuilds it on demand. When a rebuild is
 * needed it disposes the old engine, builds a remote project from the module and wraps it in a new
 * engine. A failed build leaves the engine null and is reported as
 * RemotingEngineCantBeStartedException.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingEngineCantBeStartedException;
import com.talnolio.jrebel.remoting.Project;

public class RemotingEngineProvider {

  private static Log log = Log.getInstance("Remoting");

  private Logger logger;
  private RemotingEngine engine;
  private Module module;

  public RemotingEngineProvider (Module module) {
    this.module = module;
    logger = new Logger(module);
  }

  public RemotingEngine getEngine(boolean initializeIfNoListeners) throws RemotingEngineCantBeStartedException {
    // Rebuilds when no engine exists, or when asked to and its listeners are not initialized; with
    // scan-all-files enabled that check is always false, so each call with true creates a new
    // engine.
    if (engine == null || (initializeIfNoListeners && !engine.isListenerInitialized())) {
      reinit();
      initEngine();
      if (engine == null) {
        throw new RemotingEngineCantBeStartedException();
      }
    }
    return engine;
  }

  private void initEngine() {
    try {
      Project project = IDEAProjectBuilder.build(module, logger);
      log.debug("Creating new remote project instance! " + project);
      if (project != null) {
        engine = new RemotingEngine(project, module, logger);
      }
    } catch (Exception ex) {
      log.error(ex);
    }
  }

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
