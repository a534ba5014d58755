/*
 * Rewrites a class so that it implements Runnable, registers each new instance with the reloader
 * as a before-reload check, and adds a run() that calls the instance's own clear().
 */
package org.zeroturnaround.javarebel.integration.jbossel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ReferenceCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    CtClass runnable = pool.get(Runnable.class.getName());
    ctClass.addInterface(runnable);
    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    for (CtConstructor ctor : ctors) {
      // Only constructors that call super() get the hook; one that delegates to this(...) would
      // otherwise register the same instance twice.
      if (!ctor.callsSuper()) {
        continue;
      }
      ctor.insertAfter("ReloaderFactory.getInstance().addBeforeReloadCheck(this);");
    }
    ctClass.addMethod(CtNewMethod.make("public void run() {" +
      "  clear();" +
      "}", ctClass));
  }
    
}
