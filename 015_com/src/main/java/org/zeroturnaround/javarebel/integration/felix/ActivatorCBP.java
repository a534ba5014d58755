/*
 * When the main jar path contains "glassfish-", each processing of the class logs the context
 * class loader and blocks the processing thread for ten seconds. Otherwise process returns at
 * once.
 */
package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ContainerIntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ActivatorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    String installPath = ContainerIntegrationFactory.getInstance().getMainJar();
    if (installPath != null && installPath.contains("glassfish-")) {
      LoggerFactory.getLogger("Felix").info("Wait for stability with {}", MiscUtil.identityToString(MiscUtil.getContextClassLoader()));
      // An InterruptedException from this sleep propagates out of process.
      Thread.sleep(10000);
    }
  }
  protected CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader loader) {
    return CachingPolicy.NEVER; // do not cache to guarantee visiting this handler each time
  }
}
