package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

/**
 * The agent's bootstrap. start(false) at the end of the agent's start marks the VM ready for class
 * loader registration (ClassLoaderRegistry) and, the first time, runs the bootstrap: processor
 * registration, the parallel init tasks (logging, plugins), then startup (licensing and banner).
 * start(true) closes registration again while the agent is still starting or building its bootstrap.
 */
public final class ClassLoaderInitializer extends JavaRebelBootstrap {

  private static final ClassLoaderInitializer INSTANCE = new ClassLoaderInitializer();

  private ClassLoaderInitializer() {}

  public static synchronized void start(boolean starting) {
    VmBooted.ready = !starting;
    if (!starting && !initialized) {
      initialize();
      INSTANCE.preInitialize();
      INSTANCE.startup();
      initialized = true;
    }
  }
}
