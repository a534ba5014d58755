package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Intercepts findClass() of a Felix bundle class loader so that reloadable classes are looked up
 * first.
 */
public class FelixBundleClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /* (non-Javadoc)
   * 
   * @see
   * org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor#process(org
   * .zeroturnaround.bundled.javassist.ClassPool, java.lang.ClassLoader,
   * org.zeroturnaround.bundled.javassist.CtClass) */
  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The import lets the injected source name IntegrationFactory unqualified. The block runs
    // before the original findClass body: an already loaded class is returned first so it is not
    // looked up again, then a reloadable one; if both are null the original body runs.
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
