/*
 * Stops Resin's modification checks in the request and alarm methods of the patched class by
 * making every call to a method named isModified yield false. Each method is handled on its own,
 * so a class lacking one of them is still patched in the other.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StartAutoRedeployAutoStrategyCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {

    // A missing request method raises NotFoundException, which is ignored, so alarm is still
    // processed.
    try {
      CtMethod request = clazz.getDeclaredMethod("request");
      request.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall mc) throws CannotCompileException {
          if ("isModified".equals(mc.getMethodName())) {
            // The isModified call is no longer made, and the call site's result becomes the
            // constant false.
            mc.replace("$_ = false;");
          }
        }
      });
    }
    catch (NotFoundException e) {
    }

    // Handled the same way as request, and a missing alarm method is likewise skipped.
    try {
      CtMethod alarm = clazz.getDeclaredMethod("alarm");
      alarm.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall mc) throws CannotCompileException {
          if ("isModified".equals(mc.getMethodName())) {
            mc.replace("$_ = false;");
          }
        }
      });
    }
    catch (NotFoundException e) {
    }
  }

}
