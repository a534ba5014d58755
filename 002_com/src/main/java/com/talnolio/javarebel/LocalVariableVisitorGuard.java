/*
 * Patches visitLocalVariable so a local variable whose end label has no resolved offset is
 * skipped, instead of letting the IllegalStateException escape.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes visitLocalVariable return early when the offset of its end label cannot be resolved.
 */
public class LocalVariableVisitorGuard extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The guard names the parameter end directly rather than by $n, so compiling it relies on the
    // method exposing that parameter name.
    CtMethod lvVisitor = ctClass.getDeclaredMethod("visitLocalVariable");
    // Only IllegalStateException is caught; with a resolvable label the result is discarded and
    // the original body runs.
    lvVisitor.insertBefore("try {" +
                           "  end.getOffset();" +
                           "} catch (IllegalStateException e) {" +
                           "  return;" +
                           "}");
  }
}
