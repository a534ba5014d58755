/*
 * Adds an early return to classLoadedFromFile when reloading is enabled, the object is not
 * disposed and its classLoader has at least one URL from IntegrationFactory's getRebelURLs, so the
 * original body is skipped for such loaders.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WasReloadableClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.net");
    ct.getDeclaredMethod("classLoadedFromFile").insertBefore(
        "if (this.reloadingEnabled && !this.disposed && this.classLoader != null) {" +
        "  URL[] urls = IntegrationFactory.getInstance().getRebelURLs(this.classLoader);" +
        "  if (urls != null && urls.length > 0)" +
        "    return;" +
        "}");
  }

}
