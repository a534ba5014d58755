/*
 * Prepends to the target class's stop method a call that unregisters, from IntegrationFactory, the
 * class loader of stop's first argument. This runs before the rest of stop.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebApplicationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
            // The import lets the injected source name IntegrationFactory without a package, and
            // it must come before insertBefore compiles that source.
            pool.importPackage("org.zeroturnaround.javarebel");
              CtMethod m = cc.getDeclaredMethod("stop");
              m.insertBefore("{  IntegrationFactory.getInstance().unregisterClassLoader($1.getClassLoader());}");
          }
}
