/*
 * Makes a Resin redeploy strategy treat deployments as unmodified by replacing the modification
 * checks in its request and alarm methods with the constant false. Each method is optional, and a
 * missing one is skipped.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Processor that makes the auto-redeploy strategy treat everything as unmodified.
 */
public class StartAutoRedeployAutoStrategyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    String methodName;
    methodName = "request";
    try {
      CtMethod m = cc.getDeclaredMethod(methodName);
      m.instrument(new ExprEditor() {
        // Calls are matched by method name only, whatever their owner or arguments. The
        // replacement assigns $_ = false without making the call, so in code like "if
        // (isModified()) redeploy();" the branch never runs. In request only isModified is
        // replaced.
        public void edit(MethodCall m) throws CannotCompileException {
          String s = "isModified";
          String tmpVar = "$_";
          if (s.equals(m.getMethodName())) {
            m.replace(tmpVar + " = false;");
          }
        }
      });
    } catch (NotFoundException e) {
      // the method is optional
    }

    methodName = "alarm";
    try {
      CtMethod m = cc.getDeclaredMethod(methodName);
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          String tmpVar = "$_";
          String s = "isModified";
          // In alarm, isModifiedNow is replaced as well as isModified, so both checks reachable
          // from the alarm path yield false.
          if (s.equals(m.getMethodName()) || "isModifiedNow".equals(m.getMethodName())) {
            m.replace(tmpVar + " = false;");
          }
        }
      });
    } catch (NotFoundException e) {
      // the method is optional
    }

  }

}
