/*
 * Bytecode processor that turns the processed class into a CacheCleaner. It adds the interface,
 * appends a registration call to the constructors that call super, and adds jrClearCache, which
 * empties the class's NULL_CL and CL_TO_CACHE members.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the processed class a CacheCleaner that registers itself and clears its caches.
 */
public class CacheCleanerProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    // The import lets the injected source name IntegrationFactory without its package.
    pool.importPackage("org.zeroturnaround.javarebel");
    CtClass iface = pool.get(CacheCleaner.class.getName());
    cc.addInterface(iface);
    for (CtConstructor c: cc.getDeclaredConstructors()) {
      // Only constructors that call super register, so a constructor delegating to this(...) does
      // not register the same instance twice.
      if (c.callsSuper()) {
        c.insertAfter("IntegrationFactory.getInstance().addCacheCleaner($0);");
      }
    }

    // This compiles only if cc declares NULL_CL and CL_TO_CACHE, each with a clear() method.
    cc.addMethod(CtNewMethod.make("public void jrClearCache() {" +
            "  NULL_CL.clear();" +
            "  CL_TO_CACHE.clear();" +
            "}",cc));
  }


}
