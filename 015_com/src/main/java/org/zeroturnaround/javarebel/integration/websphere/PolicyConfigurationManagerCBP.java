/*
 * Javassist rewriting pass: it scans every method the target class declares for call sites and
 * swaps each matching call for the same call wrapped in a block synchronized on that call's
 * receiver.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Introduces synchronization around add, remove and contains calls in all
 * declared methods of the policy configuration manager.
 */
public class PolicyConfigurationManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    CtMethod[] methods = ct.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      methods[i].instrument(new ExprEditor() {
        public void edit(MethodCall mc) throws CannotCompileException {
          // Only the method name is compared, so any receiver type and any overload named add,
          // remove or contains matches, not just collection calls.
          if("add".equals(mc.getMethodName()) || "remove".equals(mc.getMethodName()) || "contains".equals(mc.getMethodName())) {
              // $0 is the call's receiver, so callers lock the called object itself, and $_ =
              // $proceed($$) keeps the original arguments and result.
              mc.replace("{" +
                      "  synchronized ($0) {" +
                      "    $_ = $proceed($$);" +
                      "  }" +
                      "}");
          }
        }
      });
    }
  }
}
