/*
 * Javassist processor that makes each instance register itself for cache clearing when it is
 * constructed, and that adds a javeleon$$clearCache method to the class.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClearCacheMethodProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    CtConstructor[] ctors = clazz.getDeclaredConstructors();
    for (CtConstructor ctor : ctors) {
      // Only constructors that call a superclass constructor get the hook; a constructor that
      // delegates to this(...) reaches such a constructor anyway, so each instance registers once.
      if (ctor.callsSuper()) {
        // $0 is the new instance, and insertAfter places the call after the constructor body.
        ctor.insertAfter(CacheClearRegistrar.class.getName()+".registerJaveleonClearCache(("+Reloadable.class.getName()+")$0);");
      }
    }
    // The added method passes the instance to SwingStateCopier.refreshIfReloaded.
    clazz.addMethod(CtNewMethod.make("public void javeleon$$clearCache() {  "
        + ""+SwingStateCopier.class.getName()+".refreshIfReloaded($0);"
        + "}", clazz));
  }

}
