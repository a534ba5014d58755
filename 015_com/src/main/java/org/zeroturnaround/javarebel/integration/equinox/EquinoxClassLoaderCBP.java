/*
 * Hooks the Equinox class loader into the reload registry. After each constructor, the loader is
 * registered together with its classpath manager as the resource source and set to use separate
 * class and resource caches. An added close method unregisters it before running the inherited
 * close.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EquinoxClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    final CtConstructor[] ctors = cc.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      CtConstructor ctor = ctors[i];
      if (ctor != null) {
        // Runs after construction so getClasspathManager already returns the manager. That manager
        // is cast to ClassResourceSource.
        ctor.insertAfter("IntegrationFactory.getInstance().registerClassLoader((ClassLoader) $0, " +
            "(ClassResourceSource) $0.getClasspathManager());" +
            "IntegrationFactory.getInstance().useSeparateCacheForClassesAndResources($0);");
      }
    }

    // Defines close on this class and calls super.close() last, so unregistering always comes
    // first.
    cc.addMethod(CtNewMethod.make("public void close() { " +
        " IntegrationFactory.getInstance().unregisterClassLoader($0);" +
        " super.close();" +
        "}", cc));
  }

}
