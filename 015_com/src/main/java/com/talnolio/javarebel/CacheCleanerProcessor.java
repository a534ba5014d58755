/*
 * Turns the patched class into a CacheCleaner. It adds the interface and registers each new
 * instance with the integration. It also adds jrClearCache, which empties the NULL_CL and
 * CL_TO_CACHE members that the class must already declare for the method to compile.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CacheCleanerProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.addInterface(cp.get(CacheCleaner.class.getName()));
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor constructor : constructors) {
      // Constructors that delegate to this(...) are skipped, so an instance built through such a
      // chain is registered once, by the constructor that calls super.
      if (constructor.callsSuper()) {
        // insertAfter places the registration at the constructor's normal exit, after its body has
        // set up the instance.
        constructor.insertAfter("IntegrationFactory.getInstance().addCacheCleaner($0);");
      }
    }
    CtMethod m = CtNewMethod.make("public void jrClearCache() {" +
        "  NULL_CL.clear();" +
        "  CL_TO_CACHE.clear();" +
        "}",
        ctClass);
    ctClass.addMethod(m);
  }
}
