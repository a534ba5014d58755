/*
 * Patches the class with Javassist so its static initializer stores a MethodAutoMatchingUtilsCEL,
 * built over the class's methodCache, in a new static field. It also makes getMethodsByName ask
 * the reloader to check and reload its first argument before the method's own code runs.
 */
package org.zeroturnaround.javarebel.integration.dorado;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MethodAutoMatchingUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // The listener is created once per patched class, when the static initializer finishes.
    CBPs.process(pool, cc)
      .importPackage("org.zeroturnaround.javarebel")
      .addField("private static Object __jrCel;")
      .insertAfterClinit("{" +
        "  __jrCel = new " + MethodAutoMatchingUtilsCEL.class.getName() + "(methodCache);" +
      "}")
      .insertBefore("getMethodsByName",
        "{" +
        "  ReloaderFactory.getInstance().checkAndReload($1);" +
      "}");
  }

}
