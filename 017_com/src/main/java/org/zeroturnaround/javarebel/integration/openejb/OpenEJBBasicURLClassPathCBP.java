/*
 * Reinitializes a URLClassLoader after jars are added to it. Both addJarToPath(URL,
 * URLClassLoader) and addJarsToPath(File, URLClassLoader) get code appended that passes their
 * second argument, the loader, to reinitializeClassLoader. Each method is optional: a missing
 * signature raises NotFoundException, which is caught, so the other method is still processed.
 */
package org.zeroturnaround.javarebel.integration.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class OpenEJBBasicURLClassPathCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    try {
      // The method is matched by exact parameter types. The cached URLClassLoader lookup is shared
      // with the second block, so it resolves once.
      CtMethod ctMethod = ctClass.getDeclaredMethod("addJarToPath",
          pool.get(new String[] {
              (urlClass == null ? (urlClass = classForName("java.net.URL")) : urlClass).getName(),
              (urlClassLoaderClass == null ? (urlClassLoaderClass = classForName("java.net.URLClassLoader")) : urlClassLoaderClass).getName()
          }));
      // insertAfter code runs only on normal return, so an add that throws leaves the loader
      // unreinitialized.
      ctMethod.insertAfter(
          "{" +
              "  IntegrationFactory.getInstance().reinitializeClassLoader($2);" +
              "}");
    } catch (NotFoundException e) {
    }

    try {
      CtMethod ctMethod = ctClass.getDeclaredMethod("addJarsToPath",
          pool.get(new String[] {
              (fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass).getName(),
              (urlClassLoaderClass == null ? (urlClassLoaderClass = classForName("java.net.URLClassLoader")) : urlClassLoaderClass).getName()
          }));
      ctMethod.insertAfter(
          "{" +
              "  IntegrationFactory.getInstance().reinitializeClassLoader($2);" +
              "}");
    } catch (NotFoundException e) {
    }
  }

  static Class urlClass;
  static Class urlClassLoaderClass;
  static Class fileClass;

  /**
   * Same conversion as the other processors: the checked exception becomes NoClassDefFoundError
   * with the cause kept.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }
}
