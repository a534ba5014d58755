/*
 * Rewrites the getClassCastHandle method of the processed class by running BindCallEditor over it.
 * Each bind call in that method then gets its handle from MethodHandleFacade.getCastHandle.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CastHandleRewriter extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This lookup has no null check, so a class without getClassCastHandle makes process throw.
    CtMethod registerMethod = ctClass.getDeclaredMethod("getClassCastHandle");
    registerMethod.instrument(new BindCallEditor(this));
  }
}
