/*
 * Ties each instance of this class loader to the reload integration. Every declared constructor
 * ends by registering the loader three ways: with its classpath manager as the class and resource
 * source, as a modular loader, and with separate class and resource caches. An added close()
 * unregisters the loader, then runs the superclass close.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EquinoxClassLoaderCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // Declared constructors of any visibility are patched, so every path that creates a loader
    // registers it.
    CtConstructor ctors[] = ctClass.getDeclaredConstructors();

    for (int i = 0; i < ctors.length; i++) {
      CtConstructor ctor = ctors[i];
      if (ctor != null) {
        // The casts require getClasspathManager() to return something usable as a
        // ClassResourceSource.
        ctor.insertAfter(
            "IntegrationFactory.getInstance().registerClassLoader((ClassLoader) $0, (ClassResourceSource) $0.getClasspathManager());" +
            "IntegrationFactory.getInstance().registerModularClassLoader($0);" +
            "IntegrationFactory.getInstance().useSeparateCacheForClassesAndResources($0);"
        );
      }
    }

    // super.close() is still called after unregistering, so the inherited closing behaviour is
    // kept.
    ctClass.addMethod(
      CtNewMethod.make(
          "public void close() {" +
          "  IntegrationFactory.getInstance().unregisterClassLoader($0);" +
          "  super.close();" +
          "}"
      , ctClass));
  }
}
