/*
 * Rewrites the injector's inject method so each defineClass call inside it is first offered to the
 * integration factory as a reloadable class definition.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassInjectorUsingReflectionCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader loader, CtClass ct) throws Exception {
    // The four call arguments go to defineReloadableClass; on success the pending BuilderContext
    // is popped and, if present, its dependencies get a reload listener bound to the loader in the
    // first argument, and that class becomes the result; on null, the original defineClass runs.
    String defineClassReplacement = "{" +
      "  Class clazz = IntegrationFactory.getInstance().defineReloadableClass($1, $2, $3, $4);" +
      "  if (clazz != null) {" +
      "    BuilderContext context = BuilderContext.pop();" +
      "    if (context != null) {" +
      "      ReloaderFactory.getInstance().addDependencyReloadListener(clazz, context.dependencies, ClassEventListenerUtil.bindContextClassLoader(ClassLoaderLocalUtil.bind(context.cel, $1)));" +
      "    }" +
      "    $_ = clazz;" +
      "  } else {" +
      "    $_ = $proceed($$);" +
      "  }" +
      "}";

    CBPs.process(cp, ct)
      .importPackage("org.zeroturnaround.javarebel")
      .importPackage("org.zeroturnaround.javarebel.integration.util")
      .importPackage(BuilderContext.class.getName())
      .instrument("inject",
              CBPs.replaceMethodCall("defineClass", defineClassReplacement)
      );
  }
}
