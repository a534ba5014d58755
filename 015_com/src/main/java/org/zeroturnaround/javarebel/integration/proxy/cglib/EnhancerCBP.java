/*
 * Adds reload hooks to a proxy-generating class, both driven by its superclass and interfaces
 * fields. __isReloadable decides whether the proxy follows reloads. jrFindDependentClasses reports
 * the proxy's base classes as combined by MiscUtil.add.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class EnhancerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Returns false when there is no default class loader. Otherwise it returns true as soon as
    // the superclass or any listed interface is reloadable. Example: superclass null and
    // interfaces {A, B}, with only B reloadable, returns true on the second loop pass; a null
    // array skips the loop.
    ctClass.addMethod(CtNewMethod.make(
        "protected boolean __isReloadable() {" +
            "  if (getDefaultClassLoader() == null)" +
            "    return false;" +
            "  Reloader reloader = ReloaderFactory.getInstance();" +
            "  if (superclass != null && reloader.isReloadableClass(superclass))" +
            "    return true;" +
            "  if (interfaces != null)" +
            "    for (int i = 0; i < interfaces.length; i++)" +
            "      if (reloader.isReloadableClass(interfaces[i]))" +
            "        return true;" +
            "  return false;" +
            "}",
        ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public Class[] jrFindDependentClasses() {" +
            "  return " + MiscUtil.class.getName() + ".add(interfaces, superclass);" +
            "}", ctClass));
  }

}
