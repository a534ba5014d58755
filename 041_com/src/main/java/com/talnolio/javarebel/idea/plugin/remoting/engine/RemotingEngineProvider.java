package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingEngineCantBeStartedException;

public class RemotingEngineProvider {
  private static final Log log = Log.getInstance("Remoting");

  private RemotingEngine engine;
  private Module module;

  public RemotingEngineProvider(Module module) {
    this.module = module;
  }

  /**
   * Builds an engine when there is none, or when asked and the current one's listeners are not
   * initialised. The replaced engine is disposed first. Construction failure leaves null and
   * throws.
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

  private void initEngine() {
    try {
      engine = new RemotingEngine(this.module);
    } catch(Exception ex) {
      log.error(ex);
    }
  }

  /**
   * Disposes and drops the engine. The next getEngine builds a fresh one.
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
