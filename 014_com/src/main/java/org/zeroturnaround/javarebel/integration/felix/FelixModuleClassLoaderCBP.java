/*
 * Patches findClass(String) of a Felix class loader. Inside a block synchronized on the loader, it
 * first returns a class this loader has already loaded, then a reloadable class found by the
 * integration; if both are null, the original body runs.
 */
package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Intercepts findClass() for a Felix's internal ClassLoader
 */
public class FelixModuleClassLoaderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Needed so IntegrationFactory resolves in the injected source.
    pool.importPackage("org.zeroturnaround.javarebel");

    // add a reloader check to the findClass() method
    ctClass.getMethod(
      "findClass",
      "(Ljava/lang/String;)Ljava/lang/Class;").insertBefore(
      "{"
          + "  synchronized($0) {"
          + "    Class result = "
          + "      findLoadedClass($1);"
          + "    if (result != null)"
          + "      return result;"
          + "    result = "
          + "       IntegrationFactory.getInstance().findReloadableClass($0, $1);"
          + "    if (result != null)"
          + "      return result;"
          + "  }" + "}");
  }
}
