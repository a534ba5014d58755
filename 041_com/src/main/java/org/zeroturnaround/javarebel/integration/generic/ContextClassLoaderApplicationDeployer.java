/*
 * Wraps a ServerDeployer so that each deploy runs with the context class loader that was current
 * on the thread that built the wrapper, and then puts the caller's loader back. The other
 * ServerDeployer calls are inherited and go straight to the target.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.io.File;

import org.zeroturnaround.javarebel.ServerDeployer;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ContextClassLoaderApplicationDeployer extends FilterApplicationDeployer {
  private final ClassLoader classLoader;

  public ContextClassLoaderApplicationDeployer(ServerDeployer target) {
    super(target);
    classLoader = Thread.currentThread().getContextClassLoader();
  }

  public void deploy(String name, File source, String context) throws Throwable {
    Thread currentThread = Thread.currentThread();
    ClassLoader ccl = currentThread.getContextClassLoader();
    try {
      currentThread.setContextClassLoader(classLoader);
      super.deploy(name, source, context);
    } finally {
      // The loader is restored in finally, so a deploy that throws does not leave the captured
      // loader on the calling thread.
      currentThread.setContextClassLoader(ccl);
    }
  }

  @Override
  public String toString() {
    return "ContextClassLoaderApplicationDeployer[" + MiscUtil.dumpToString(target) + "]";
  }
}
