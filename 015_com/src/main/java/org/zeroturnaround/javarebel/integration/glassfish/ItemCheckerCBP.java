/*
 * Rewrites register so every isEmpty() call inside it evaluates to true, whatever the collection
 * holds. Classes with no declared register are left unchanged.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ItemCheckerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader ucl, CtClass ctClass) throws Exception {
    alwaysRegisterWatcher(ctClass);
  }

  /**
   * The method-name check avoids the NotFoundException that getDeclaredMethod would throw when
   * register is absent.
   */
  private void alwaysRegisterWatcher(CtClass ctClass) throws NotFoundException, CannotCompileException {
    if (JavassistUtil.hasDeclaredMethod(ctClass, "register")) {
      ctClass.getDeclaredMethod("register").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // The replacement has no $proceed, so isEmpty itself is never invoked; only calls named
          // isEmpty change, whatever their receiver type.
          if ("isEmpty".equals(m.getMethodName())) {
            m.replace("$_ = true;");  // if isEmpty() returns true, a register call watcher will always be made.
          }
        }
      });
    }
  }

}
