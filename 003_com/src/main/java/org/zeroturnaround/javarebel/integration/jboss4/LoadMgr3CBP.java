package org.zeroturnaround.javarebel.integration.jboss4;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Inside nextTask, records the last load error, and drops a warn call only when it is the
 * "Not resheduling failed loading task" message and that error is from a com.talnolio.javarebel
 * class.
 */
public class LoadMgr3CBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    CtMethod nextTask = ctClass.getDeclaredMethod("nextTask");
    nextTask.addLocalVariable("__lastException", cp.get(Throwable.class.getName()));
    // Cleared on every call, so that an error from an earlier task cannot affect this one.
    nextTask.insertBefore("__lastException = null;");
    nextTask.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("setLoadError".equals(m.getMethodName())) {
          // The error is captured before the original call, so the later warn check can see it.
          m.replace("__lastException = $1;$proceed($$);");
        } else if ("warn".equals(m.getMethodName())) {
          m.replace("if (!($1 instanceof String && ((String) $1).startsWith(\"Not resheduling failed loading task\")) || (__lastException == null || !__lastException.getClass().getName().startsWith(\"com.talnolio.javarebel\"))) {"+
              "  $proceed($$);"+
              "}");
        }
      }
    });
  }
}
