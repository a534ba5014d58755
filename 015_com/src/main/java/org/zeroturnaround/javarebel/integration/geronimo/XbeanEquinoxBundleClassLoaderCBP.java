/*
 * Makes the bundle class loader a ClassResourceSource with no resources of its own and registers
 * it with the integration after construction. loadClass is also made to return an already loaded
 * class or a reloadable one before its own logic runs. The three added interface methods each
 * return null, so resource lookups through this source find nothing.
 */
package org.zeroturnaround.javarebel.integration.geronimo;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Registers the class loader and adds ClassResourceSource methods that return no resources.
 */
public class XbeanEquinoxBundleClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");

    cc.addInterface(pool.get(ClassResourceSource.class.getName()));

    CtConstructor[] constructors = cc.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor ctor = constructors[i];
      // Constructors that delegate to this(...) are skipped, so each instance is registered once,
      // by the constructor that calls super.
      if (!ctor.callsSuper()) {
        continue;
      }
      ctor.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, $0);");

    }

    // A missing loadClass throws NotFoundException out of process; in the prologue, $1 is the
    // requested class name.
    CtMethod loadClass = cc.getDeclaredMethod("loadClass");

    // The original loading logic runs only when neither findLoadedClass nor the integration
    // returns a class.
    loadClass.insertBefore("{"
      + "    Class result = findLoadedClass($1);"
      + "    if (result != null)"
      + "      return result;"
      + "    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);"
      + "    if (result != null)"
      + "      return result;" + "}");

    cc.addMethod(CtNewMethod
        .make(
            "public Resource getClassResource(String className) {"
              + "  return null;"
              + "}", cc));

    cc.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String name) {"
          + "  return null;"
          + "}", cc));

    cc.addMethod(CtNewMethod
        .make(
            "public Resource[] getLocalResources(String name) {"
              + "  return null;"
              + "}", cc));
  }
}
