package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

import org.zeroturnaround.javarebel.integration.generic.FindResourceClassResourceSource;

/**
 * The agent's bootstrap. start(false) at the end of the agent's start marks the VM ready for class
 * loader registration (ClassLoaderRegistry) and, the first time, runs the bootstrap: processor
 * registration, the parallel init tasks (logging, plugins), then startup (licensing and banner),
 * and registers the system class loader, which no loader hook registers on Java 9+.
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
      ClassLoader system = ClassLoader.getSystemClassLoader();
      ClassLoaderRegistry.register(system, new FindResourceClassResourceSource(system));
    }
  }
}
