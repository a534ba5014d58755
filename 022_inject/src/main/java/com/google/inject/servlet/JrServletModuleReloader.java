package com.google.inject.servlet;

/**
 * Called by JrInjectorProxy for each servlet module before the injector is created again from its
 * modules. GuiceFilter goes back to its default pipeline, so the new injector installs its own
 * pipeline (which initializes on the next request) as the only one rather than as a second
 * injector's. The old pipeline is not destroyed, as requests may still be running through it.
 */
public class JrServletModuleReloader {

  public static void reload(ServletModule module) {
    if (GuiceFilter.pipeline instanceof ManagedFilterPipeline) {
      GuiceFilter.pipeline = new DefaultFilterPipeline();
    }
  }
}
