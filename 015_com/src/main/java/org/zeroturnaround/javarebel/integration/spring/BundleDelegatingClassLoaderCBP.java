/*
 * Turns the processed class loader into a ClassResourceSource that is registered with
 * IntegrationFactory when constructed and asked for reloadable classes before its own findClass
 * logic runs. The three added resource methods all return null.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BundleDelegatingClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");

    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Only constructors that call super are patched, so a chain through this(...) registers the
      // object and disables plugins once per object; $0 is passed both as the loader and as the
      // resource source.
      if (constructors[i].callsSuper()) {
        constructors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, $0);" +
            "IntegrationFactory.getInstance().disablePlugins($0);");
      }
    }

    // Already loaded classes are returned first, then any reloadable version from
    // IntegrationFactory; when both are null the original findClass body runs.
    ctClass.getDeclaredMethod("findClass").insertBefore(
        "Class result = findLoadedClass($1);" +
            "if (result != null)" +
            "  return result;" +
            "result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
            "if (result != null)" +
            "  return result;");

    ctClass.addMethod(CtNewMethod.make("" +
        "public Resource getClassResource(String className) {" +
        "  return null;" +
        "}",
        ctClass));

    ctClass.addMethod(CtNewMethod.make("" +
        "public Resource getLocalResource(String name) {" +
        "  return null;" +
        "}",
        ctClass));

    ctClass.addMethod(CtNewMethod.make("" +
        "public Resource[] getLocalResources(String name) {" +
        "  return null;" +
        "}",
        ctClass));
  }

}
