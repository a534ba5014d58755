/*
 * Adds a ReRunThrottler field to the instrumented class and makes getResource clear resourceCache
 * first whenever the throttler does not ask to throttle, so cached entries are discarded as often
 * as the throttler allows. Classes without a declared resourceCache field are left unchanged.
 */
package org.zeroturnaround.javarebel.integration.ops4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes sure that webapp ignores its potentially outdated resource cache.
 */
public class WebAppHttpContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, final ClassLoader loader, final CtClass ctClass) throws Exception {
    // The injected code names resourceCache directly, so without this check compiling it would
    // fail on classes that lack the field.
    if (!JavassistUtil.hasDeclaredField(ctClass, "resourceCache")) {
      return;
    }
    // Lets the injected field declaration use ReRunThrottler without its package name.
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Add field
    ctClass.addField(CtField.make("ReRunThrottler jrThrottler = new ReRunThrottler();", ctClass));
    // Modify getResource() method
    ctClass.getDeclaredMethod("getResource").insertBefore("if (!jrThrottler.shouldThrottle()) {" +
                                                          "  resourceCache.clear();" +
                                                          "}");
  }
}
