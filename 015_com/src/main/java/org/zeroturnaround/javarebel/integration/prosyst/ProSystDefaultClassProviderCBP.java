/*
 * Hooks the instrumented class provider into the integration's lifecycle: after init it is
 * registered as a class loader with its loader field as resource source, before unload it is
 * unregistered when that method exists, and loadOwnClass0 first tries already loaded and
 * reloadable classes before its own loading.
 */
package org.zeroturnaround.javarebel.integration.prosyst;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Registers ProSyst class providers with JRebel and lets them load reloadable classes.
 */
public class ProSystDefaultClassProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, final ClassLoader loader, final CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // insertAfter code runs only when init returns normally, so a provider whose init throws is
    // never registered.
    ctClass.getDeclaredMethod("init").insertAfter(
        "IntegrationFactory.getInstance().registerClassLoader((ClassLoader) $0, (ClassResourceSource) $0.loader);");
    // unload is optional; a class without it simply gets no unregistration hook.
    try {
      ctClass.getDeclaredMethod("unload").insertBefore(
          "{" +
          "  IntegrationFactory.getInstance().unregisterClassLoader($0);" +
          "}");
    } catch (NotFoundException e) {
      // Ignore.
    }
    // If either lookup raises a LinkageError, findLoadedClass is tried again and the error is
    // rethrown only when that still returns null; when both lookups return null without error, the
    // original method body runs.
    ctClass.getDeclaredMethod("loadOwnClass0").insertBefore(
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
