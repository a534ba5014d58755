/*
 * Rewrites startingModule so that each getResources call it makes goes to
 * DuplicateResourceResolver.getFilterdResources instead of the original method.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.DuplicateResourceResolver;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Filters duplicate resources out of the getResources results used by startingModule.
 */
public class SharedJPAComponentImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    // Javassist's getDeclaredMethod throws NotFoundException when startingModule is absent, so
    // this pass fails on classes without it.
    ct.getDeclaredMethod("startingModule").instrument(new ExprEditor() {
      public void edit(MethodCall mc) throws CannotCompileException {
        if ("getResources".equals(mc.getMethodName())) {
          // Only the receiver ($0) and the first argument ($1) are passed on; the original
          // getResources is not called here, and its result is whatever the resolver returns.
          mc.replace("$_ = " + DuplicateResourceResolver.class.getName() + ".getFilterdResources($0, $1);");
        }
      }
    });
  }
}
