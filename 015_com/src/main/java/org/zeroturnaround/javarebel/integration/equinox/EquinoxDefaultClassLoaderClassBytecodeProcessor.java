/*
 * Ties an Equinox default class loader to the Integration. After initialize, the loader is
 * registered with its classpath manager as a ClassResourceSource and given separate caches for
 * classes and resources. Before close, if that method is declared, the loader is unregistered.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EquinoxDefaultClassLoaderClassBytecodeProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    // The ClassResourceSource cast depends on the classpath manager having been given that
    // interface by the classpath manager processor; $0 is the loader instance.
    cc.getDeclaredMethod("initialize").insertAfter(
        "IntegrationFactory.getInstance().registerClassLoader(" +
        "(ClassLoader) $0, (ClassResourceSource) $0.getClasspathManager());" +
        "IntegrationFactory.getInstance().useSeparateCacheForClassesAndResources($0);");

    try {
      // Without a close method, the loader is never unregistered here.
      cc.getDeclaredMethod("close").insertBefore(
          "{ " +
          "IntegrationFactory.getInstance().unregisterClassLoader($0);" +
          "}");
    } catch (NotFoundException ne) {
    }

  }
}
