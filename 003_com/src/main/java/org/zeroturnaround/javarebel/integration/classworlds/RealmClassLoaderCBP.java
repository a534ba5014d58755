/*
 * Makes the ClassWorlds realm class loader act as a ClassResourceSource by adding that interface
 * and the three methods. Every constructor then ends by registering the new instance with the
 * integration, cast to the interface. The package imports let the injected code name Resource,
 * ResourceUtil, URL and Enumeration by simple name. getLocalResources calls findResourcesDirect
 * when the class declares it, or else the superclass findResources.
 */
package org.zeroturnaround.javarebel.integration.classworlds;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * This CBP improves the delivery of resources to the ClassWorlds/Maven.
 */
public class RealmClassLoaderCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // we expose the RealmClassLoader as an actual ClassResourceSource
    implementClassResourceSource(cp, ctClass);

    // register the classloader
    CtConstructor[] constructors = ctClass.getConstructors();
    // Each constructor gets the hook, and it runs only after that constructor completes normally,
    // so the registered loader is fully built.
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }
  }

  /**
   * Lazily cached Class of the interface, kept separate from the field of the same name in
   * UberJarRealmClassLoaderCBP.
   */
  static Class classResourceSourceClass;

  private void implementClassResourceSource(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The interface is loaded through this code's own loader to get its name, and that name is
    // then looked up in the pool. If the pool cannot find it, NotFoundException is thrown.
    ctClass.addInterface(cp.get((classResourceSourceClass == null ? (classResourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : classResourceSourceClass).getName()));
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
        "  return ResourceUtil.getClassResource(this, className);" +
        "}", ctClass));
    // Returns null when findResource finds no URL, and otherwise wraps the URL as a Resource.
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String resourcePath) {" +
        "  URL url = findResource(resourcePath);" +
        "  if (url == null) {" +
        "    return null;" +
        "  }" +
        "  return ResourceUtil.asResource(url);" +
        "}", ctClass));
    // An empty or null enumeration gives null rather than an empty array.
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String resourcePath) {" +
        "  Enumeration en = " + findResources(ctClass) + ";" +
        "  if (en == null || !en.hasMoreElements()) {" +
        "    return null;" +
        "  }" +
        "  return ResourceUtil.asResources(en);" +
        "}", ctClass));
  }

  /**
   * Returns source text spliced into getLocalResources. For example, a class declaring
   * findResourcesDirect yields "findResourcesDirect(resourcePath)".
   */
  private String findResources(CtClass ctClass) {
    try {
      ctClass.getDeclaredMethod("findResourcesDirect");
      return "findResourcesDirect(resourcePath)";
    } catch (NotFoundException e) {
      return "super.findResources(resourcePath)";
    }
  }

  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      // The checked exception is turned into an unchecked error that keeps its cause, so a missing
      // interface aborts the processing.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
