/*
 * Puts a guard in front of classLoadedFromFile that can make it return before its original body
 * runs.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WasReloadableClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("java.net");

    // The early return happens only when reloading is enabled, the object is not disposed,
    // classLoader is set and getRebelURLs returns at least one URL; a null or empty array lets the
    // original body run.
    ctClass.getDeclaredMethod("classLoadedFromFile").insertBefore("" +
        "if (this.reloadingEnabled && !this.disposed && this.classLoader != null) {" +
        "  URL[] urls = IntegrationFactory.getInstance().getRebelURLs(this.classLoader);" +
        "  if (urls != null && urls.length > 0)" +
        "    return;" +
        "}");
  }
}
