package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

/**
 * Opens class loader registration (ClassLoaderRegistry) once the agent has started:
 * start(false) at the end of the agent's start marks the VM ready; start(true) closes it again
 * while the agent is still starting or building its bootstrap.
 */
public final class ClassLoaderInitializer {

  private ClassLoaderInitializer() {}

  public static void start(boolean starting) {
    VmBooted.ready = !starting;
  }
}
