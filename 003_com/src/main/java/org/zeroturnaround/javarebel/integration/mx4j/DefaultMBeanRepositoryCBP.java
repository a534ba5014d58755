/*
 * Rewrites every method declared by the processed class so that each call it makes on a HashMap
 * runs inside a block synchronized on that map instance. Methods are rewritten one at a time, so a
 * method that cannot be rewritten is logged and left unchanged while the rest are still patched.
 */
package org.zeroturnaround.javarebel.integration.mx4j;

import java.util.HashMap;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Wraps HashMap method calls in synchronized blocks.
 */
public class DefaultMBeanRepositoryCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int j = 0; j < methods.length; j++) {
      try {
        methods[j].instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            // Only calls whose target type is exactly HashMap are matched; calls on other Map
            // types pass through untouched.
            if (HashMap.class.getName().equals(m.getClassName())) {
              // $0 is the map the call targets, $$ its arguments and $_ the call's result, so the
              // original call and its return value are kept, just wrapped in the lock.
              m.replace("synchronized ($0) {  $_ = $proceed($$);}");
            }
          }
        });
      } catch (Exception e) {
        // Failures are caught per method, so one failed method never stops the loop.
        LoggerFactory.getLogger("MX4J").warn("Can't patch MX4J method '{}'. {}", methods[j].getName(), e.getMessage());
      }
    }
    LoggerFactory.getLogger("MX4J").info("MX4J patched.");
  }
}
