/*
 * Gives a generator class two hooks, both based on its target field. __isReloadable is true only
 * when a default class loader exists, target is non-null and the reloader reports target as
 * reloadable. jrFindDependentClasses reports target as the only class the generated code depends
 * on.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BulkBeanGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Lets the added source name Reloader and ReloaderFactory without a package.
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addMethod(CtNewMethod.make(
        "protected boolean __isReloadable() {" +
            "  if (getDefaultClassLoader() == null) {" +
            "    return false;" +
            "  }" +
            "  Reloader reloader = ReloaderFactory.getInstance();" +
            "  if (target != null && reloader.isReloadableClass(target)) {" +
            "    return true;" +
            "  }" +
            "  return false;" +
            "}",
        ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public Class[] jrFindDependentClasses() {" +
            "  return new Class[] { target };" +
            "}", ctClass));
  }

}
