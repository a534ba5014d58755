/*
 * Rewrites every loadClass call inside generateProxyClass. When targetClass is reloadable, the
 * same four arguments go to the integration's defineReloadableClass. The original loadClass runs
 * only if that path was skipped or returned null, so a non-reloadable target keeps its usual
 * behaviour.
 */
package org.zeroturnaround.javarebel.integration.proxy.deltaspike;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AsmProxyClassGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {

    CBPs.process(pool, cc)
      .importPackage("org.zeroturnaround.javarebel")
      .instrument("generateProxyClass",
          CBPs.replaceMethodCall("loadClass",
              "{" +
              "  if (ReloaderFactory.getInstance().isReloadableClass(targetClass)) {" +
              "    Integration integration = IntegrationFactory.getInstance();" +
              " $_ = integration.defineReloadableClass($1, $2, $3, $4);" +
              "  }" +
              "  if ($_ == null) {" +
              "    $_ = $proceed($$);" +
              "  }" +
              "}"));
  }

}
