/*
 * Instruments findSecurityConstraints so that each toString call inside it has a null result
 * replaced by an empty string and logged with the thread name and the identity of the context
 * field. A class without that method is left unchanged with no message, while any other failure is
 * logged and process still returns normally.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Replaces null toString() results in findSecurityConstraints with an empty string.
 * 
 */
public class RealmBaseCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    try {
      CtMethod m = ctClass.getDeclaredMethod("findSecurityConstraints");
      m.instrument(new ExprEditor() {

        // Javassist calls this for each method call in the body; any call named toString matches,
        // whatever its receiver type. The injected log line reads a field named context, so
        // compiling it depends on that field existing; otherwise the resulting
        // CannotCompileException is caught by the general handler below.
        public void edit(MethodCall m) throws CannotCompileException {
          if ("toString".equals(m.getMethodName())) {
            m.replace("{" +
                      " $_ = $proceed($$);" +
                      " if ($_ == null) {" +
                      " $_ =\"\";" +
                      " LoggerFactory.getInstance().echo(\"URL changed to '' on \"+Thread.currentThread().getName() + \" with context \" + MiscUtil.identityToString(context));" +
                      " }" +
                      "}");
          }
        }
      });
    } catch (NotFoundException nfe) {} catch (Exception e) {
      // Logging instead of rethrowing means a failed edit never stops process from returning.
      LoggerFactory.getInstance().error(e);
    }
  }
}
