/*
 * Rewrites the flush method so that each call named add inside it becomes pendingRecords.offer
 * with the same arguments, and the result of offer is used as the call's value.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Replaces add calls in flush() with pendingRecords.offer().
 */
@SuppressWarnings("unused")
public class LoggingOutputStreamCBP extends JavassistClassBytecodeProcessor {
  
  public void process(
          ClassPool classPool, 
          ClassLoader classLoader,
          final CtClass cc
  ) throws Exception {
    CtMethod flush = cc.getDeclaredMethod("flush");
    flush.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Only the method name is matched. Every add call in flush is redirected, whatever object
        // it is called on, and the body compiles only if the class has a pendingRecords field with
        // a matching offer.
        if ("add".equals(m.getMethodName())) {
          m.replace(
              "{" +
              "  $_ = pendingRecords.offer($$);" +
              "}");
        }
      }
    });
  } // process()
  
} // LoggingOutputStreamCBP
