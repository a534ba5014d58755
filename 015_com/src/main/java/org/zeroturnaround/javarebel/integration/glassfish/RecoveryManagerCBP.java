/*
 * Instruments each declared overload of waitForResyncWithTimeout and waitForResync. Inside them,
 * calls to waitTimeoutEvent or waitEvent then run only when their target object is non-null. When
 * the target is null, the call is skipped and $_ keeps Javassist's default value, so the caller
 * gets that value instead of an exception.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class RecoveryManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        String[] methodNames = { "waitForResyncWithTimeout", "waitForResync" };
        for (String method : methodNames) {
            // Looking up by name returns all overloads with that name, so each of them gets the
            // same guard.
            CtMethod[] ms = cc.getDeclaredMethods(method);
            for (final CtMethod m : ms) {
                m.instrument(new ExprEditor() {

      @Override
          public void edit(MethodCall call) throws CannotCompileException {
                        // Either wait method name triggers the same rewrite; $0 is the target of
                        // the call being edited.
                        if (("waitTimeoutEvent").equals(call.getMethodName())
                                || ("waitEvent").equals(call.getMethodName()))
                            call.replace("if ($0 != null) {  $_ = $proceed($$);}");
                    }
                  });
            }
        }
    }
}
