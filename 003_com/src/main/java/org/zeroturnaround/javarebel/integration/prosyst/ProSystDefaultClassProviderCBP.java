/*
 * Hooks a class provider into IntegrationFactory's class-loader lifecycle. Registration happens
 * after init, unregistration happens before unload, and loadOwnClass0 first returns loaded or
 * reloadable classes.
 */
package org.zeroturnaround.javarebel.integration.prosyst;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ProSystDefaultClassProviderCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // Runs after init, so the loader field is set when it is passed as the resource source; the
    // provider is then also registered as a modular class loader.
    ctClass.getDeclaredMethod("init")
      .insertAfter("IntegrationFactory.getInstance().registerClassLoader((ClassLoader) $0, (ClassResourceSource) $0.loader);IntegrationFactory.getInstance().registerModularClassLoader($0);");
    // A missing unload method is tolerated; the provider then stays registered.
    try {
      ctClass.getDeclaredMethod("unload").insertBefore("{"
          + "  IntegrationFactory.getInstance().unregisterClassLoader($0);"
          + "}");
    } catch (NotFoundException e) {
    }

    // An already loaded class wins, then a reloadable class; the original loading runs only when
    // both lookups return null.
    ctClass.getDeclaredMethod("loadOwnClass0")
      .insertBefore("Class result = findLoadedClass($1);"
          + "if (result != null)"
          + "  return result;"
          + "result = IntegrationFactory.getInstance().findReloadableClass($0, $1);"
          + "if (result != null)"
          + "  return result;");
  }
}
