package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
    addModuleImpl(activation, name, dir, compileDir, activation.getApplication().isWar());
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
      throw new IllegalArgumentException("Directory '" + dir + "' not found");
    } else if (!dir.isDirectory()) {
      throw new IllegalArgumentException("'" + dir + "' is not a directory");
    }
    if (web) {
      LiveWarDirSource webArchive = new LiveWarDirSource(dir);

      // Serve the web module's libraries
      if (!RebelEnvironment.isIgnoreWebInfLib()) webArchive.setJars(libraries(new File(dir, "WEB-INF" + File.separator + "lib")));

      // Directory and jar sources cache and watch their own files (DirectoryCache, JarSource2).
      ClassLoaderRegistry.attachSource(name, webArchive);
      ServletContextRegistry.attachApplication(name, new PathNormalizingSource(webArchive));
    } else {
      ClassLoaderRegistry.attachSource(name, new DirectorySource2(dir));
    }
  }

  private static List libraries(File libDir) {
    List jars = new ArrayList();
    File[] files = libDir.listFiles(FileHelper.JAR_FILTER);
    for (int i = 0; files != null && i < files.length; i++) {
      jars.add(new JarSource2(files[i]));
    }
    return jars;
  }

  /**
   * Registers a module under a given name without the EAR step, so nested modules never recurse.
   */
  static void addNamedModule(Activation activation, String name, File dir, File compileDir, boolean web) {
    addModuleImpl(activation, name, dir, compileDir, web);
  }
}
