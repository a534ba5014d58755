/*
 * Hooks a class provider's lifecycle and class loading into the integration. After init, the
 * provider is registered as a class loader, with its loader field as the resource source, and as a
 * modular class loader. unload, when declared, unregisters it first. loadOwnClass0 first returns
 * already loaded or reloadable classes before its own lookup.
 */
package org.zeroturnaround.javarebel.integration.prosyst;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ProSystDefaultClassProviderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    // The casts require the provider to be a ClassLoader and its loader field to implement
    // ClassResourceSource, as ProSystBundleLoaderCBP arranges; otherwise init throws
    // ClassCastException.
    CtMethod ctMethod = ctClass.getDeclaredMethod("init");
    ctMethod.insertAfter(
        "IntegrationFactory.getInstance().registerClassLoader((ClassLoader) $0, (ClassResourceSource) $0.loader);" +
            "IntegrationFactory.getInstance().registerModularClassLoader($0);");
    try {
      ctMethod = ctClass.getDeclaredMethod("unload");
      ctMethod.insertBefore(
          "{" +
              "  IntegrationFactory.getInstance().unregisterClassLoader($0);" +
              "}");
    } catch (NotFoundException e) {
    }

    ctMethod = ctClass.getDeclaredMethod("loadOwnClass0");
    // If both lookups return null, the original body runs. On LinkageError, a class that has
    // meanwhile been defined under that name is returned; otherwise the error is rethrown.
    ctMethod.insertBefore(
        "try {" +
            "  Class result = findLoadedClass($1);" +
            "  if (result != null)" +
            "    return result;" +
            "  result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
            "  if (result != null)" +
            "    return result;" +
            "}" +
            "catch (LinkageError e) {" +
            "  Class result = findLoadedClass($1);" +
            "  if (result != null)" +
            "    return result;" +
            "  throw e;" +
            "}");
  }
}
