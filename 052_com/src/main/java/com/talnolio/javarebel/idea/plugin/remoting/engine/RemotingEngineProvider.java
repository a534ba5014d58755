package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingEngineCantBeStartedException;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Creates a RemotingEngine for one module on first use and keeps it for later calls.
 */
public class RemotingEngineProvider {

  private static final Log log = Log.getInstance(RemotingEngineProvider.class);

  private RemotingEngine engine;
  private Module module;

  public RemotingEngineProvider(Module module) {
    this.module = module;
  }

  /**
   * Get {@link RemotingEngine}
   * @param initializeIfNoListeners if true, recreate the engine when its listeners are not initialized
   * @return the engine
   * @throws RemotingEngineCantBeStartedException if the engine could not be created
   */
  public RemotingEngine getEngine(boolean initializeIfNoListeners) throws RemotingEngineCantBeStartedException {
    // A new engine is built when none exists, or when the caller asks and the current one reports
    // uninitialized listeners.
    if (engine == null || (initializeIfNoListeners && !engine.isListenerInitialized())) {
      // The previous engine is disposed first, so a failed rebuild throws instead of returning it.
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
      engine = new RemotingEngine(module);
    } catch (Exception ex) {
      log.error(ex);
    }
  }

  public void reinit() {
    if (engine != null) engine.dispose();
    this.engine = null;
  }

  public void dispose() {
    reinit();
    module = null;
  }

  public RemotingEngine getEngine() throws RemotingEngineCantBeStartedException {
    return getEngine(true);
  }



}
