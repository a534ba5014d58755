/*
 * Rewrites a class loader class with Javassist before it is defined. Each instance registers
 * itself with IntegrationFactory as a ClassResourceSource and gains lookup methods built on the
 * class's own findResource and findResourcesLocally. IntegrationFactory is told when a URL is
 * added through addURL and when the loader is unregistered. The imported packages let the injected
 * source strings use short names such as IntegrationFactory, URL and ResourceUtil.
 */
package org.zeroturnaround.javarebel.integration.base.jboss4;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class RepositoryClassLoaderBaseCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Javassist compiles each injected string against these imports, so removing one makes the
    // matching insert fail with CannotCompileException.
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.jboss.classloader.plugins");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The interface must be added before the constructor code that casts $0 to
    // ClassResourceSource; processResources supplies the methods it requires.
    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // insertAfter puts the call at the end of each constructor, so $0 is fully built before it
      // is registered. getClass() checks the runtime class, so only instances whose exact class is
      // the named CacheClassLoader are skipped.
      constructors[i].insertAfter("if (!\"org.jboss.mx.loading.HeirarchicalLoaderRepository3$CacheClassLoader\".equals(getClass().getName()))" +
              "  IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }
    processResources(ctClass);

    try {
      // After addURL returns, the loader is reinitialized so the new URL is taken into account; a
      // class without addURL throws NotFoundException, which is ignored.
      ctClass.getDeclaredMethod("addURL").insertAfter("{" +
              "   IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
              "}");
    } catch (NotFoundException e) {
      // OK, method not present
    }

    try {
      // insertBefore unregisters the loader before the original unregister body runs; if the
      // method is absent, nothing is added.
      ctClass.getDeclaredMethod("unregister").insertBefore("{" +
              "   IntegrationFactory.getInstance().unregisterClassLoader($0);" +
              "}");
    } catch (NotFoundException e) {
      // OK, method not present
    }
  }

  /**
   * Each added method wraps URLs from the loader's own lookups as Resource objects, and the single
   * lookups return null when nothing is found.
   */
  private void processResources(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // A class name maps to a path by replacing dots, so "a.b.C" becomes "a/b/C.class".
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
            " final String resourcePath = className.replace('.', '/') + \".class\";" +
            " URL url = findResource(resourcePath);" +
            " if (url == null) return null;" +
            "\n return ResourceUtil.asResource(url);" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String resourcePath) {" +
            " URL url = findResource(resourcePath);" +
            " if (url == null) return null;" +
            "\n return ResourceUtil.asResource(url);" +
            "}", ctClass));
    // The result holds one Resource per URL from ResourceUtil.toURLs, in the same order.
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String resourcePath) {" +
            " URL[] urls = ResourceUtil.toURLs(findResourcesLocally(resourcePath));" +
            "\n Resource[] result = new Resource[urls.length];" +
            "\n    for (int i = 0; i < urls.length; i++) {" +
            "\n      result[i] = ResourceUtil.asResource(urls[i]);" +
            "\n    }" +
            "\n    return result;" +
            "}", ctClass));
  }

}
