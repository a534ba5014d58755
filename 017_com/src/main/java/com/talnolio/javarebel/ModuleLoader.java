package com.talnolio.javarebel;

import java.io.File;

/**
 * Loads module information into various registries.
 */
public class ModuleLoader {

  /**
   * Adds single (directory based) module.
   * 
   * @param activation the <code>Activation</code> using this module.
   * @param dir module directory.
   * @param compileDir compile output directory.
   */
  public static void addModule(Activation activation, File dir, File compileDir) {
    // For an EAR, the EAR directory itself is registered first and its nested modules afterwards.
    String name = activation.getName();
    addModuleImpl(activation, name, dir, compileDir, activation.getApplication().isWeb());
    if (activation.getApplication().isEar()) {
      EarModuleProcessor.run(new EarModuleProcessor(activation, dir, compileDir));
    }
  }

  /**
   * Throws IllegalArgumentException if dir is missing or is not a directory, and nothing is
   * registered in that case.
   */
  private static void addModuleImpl(Activation activation, String name, File dir, File compileDir, boolean web) {
    // Check if directory exists and is a directory.
    if (!dir.exists()) {
      throw new IllegalArgumentException(new StringBuffer().append("Directory '").append(dir).append("' not found").toString());
    } else if (!dir.isDirectory()) {
      throw new IllegalArgumentException(new StringBuffer().append("'").append(dir).append("' is not a directory").toString());
    }
    if (web) {
      WebArchive webArchive = new WebArchive(dir, compileDir, activation, name);

      // Add web module directory resource monitor
      if (!RebelEnvironment.isIgnoreWebInfLib()) activation.addResourceMonitor(webArchive);

      // The cache loader is added before the cached monitor so that the cache is filled first.
      if (RebelEnvironment.isResourceCache()) {
        // Fill module's cache and add cached resource monitor.
        activation.addResourceMonitor(webArchive.getCacheLoader());
        activation.addResourceMonitor(webArchive.getCachedMonitor());
      }
      
      // The module is registered before attachSource, which also links any servlet context already
      // registered under this name.
      ModuleRegistry.register(name, webArchive);
      ServletContextRegistry.attachSource(name, new ResourceResolver(webArchive));
    } else {

      // Add default/non-web module directory resource monitor
      DirectoryModule module = new DirectoryModule(dir);

      // A non-web directory module is monitored only when resource caching is on.
      if (RebelEnvironment.isResourceCache()) { 
        activation.addResourceMonitor(module);
      } 
      
      ModuleRegistry.register(name, module);
    }
  }

  /**
   * Registers a module under a given name without the EAR step, so nested modules never recurse.
   */
  static void addNamedModule(Activation activation, String name, File dir, File compileDir, boolean web) {
    addModuleImpl(activation, name, dir, compileDir, web);
  }
}
