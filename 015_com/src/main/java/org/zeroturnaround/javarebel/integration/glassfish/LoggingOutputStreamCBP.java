/*
 * Rewrites the target class's flush method with Javassist so that each call to a method named add
 * inside it becomes pendingRecords.offer with the same arguments. The offer result is stored as
 * the value of the replaced call.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class LoggingOutputStreamCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(final ClassPool pool, final ClassLoader classLoader, CtClass cc) throws Exception {
    CtMethod m = cc.getDeclaredMethod("flush");
    m.instrument(new ExprEditor() {
      @Override
          public void edit(MethodCall call) throws CannotCompileException {
              // Matching is by method name only, so every add call in flush is rewritten whatever
              // its receiver, and the result is always aimed at the pendingRecords field.
              if (("add").equals(call.getMethodName()))
                  call.replace("{  $_ = pendingRecords.offer($$);}");
            }
    });
  }
}
