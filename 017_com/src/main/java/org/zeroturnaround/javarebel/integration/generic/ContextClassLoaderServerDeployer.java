/*
 * Wraps a deployer so that deploy runs under the context class loader captured at construction,
 * then restores the caller's loader.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.io.File;

import org.zeroturnaround.javarebel.ServerDeployer;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ContextClassLoaderServerDeployer extends FilterServerDeployer {

  private final ClassLoader loader;

  public ContextClassLoaderServerDeployer(ServerDeployer target) {
    super(target);
    // Captured from the constructing thread, so the wrapper must be built on the thread whose
    // loader deployment needs.
    this.loader = Thread.currentThread().getContextClassLoader();
  }

  public void deploy(String appName, File resourcesPath, String sourcesPath) throws Throwable {
    Thread current = Thread.currentThread();
    ClassLoader ccl = current.getContextClassLoader();
    try {
      current.setContextClassLoader(loader);
      super.deploy(appName, resourcesPath, sourcesPath);
    } finally {
      // Restored in finally so a failing deploy does not leave the thread on the captured loader.
      current.setContextClassLoader(ccl);
    }
  }

  public String toString() {
    return "ContextClassLoaderServerDeployer[" + MiscUtil.dumpToString(target) + "]";
  }

}
