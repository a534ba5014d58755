package org.zeroturnaround.javarebel.integration.jboss4;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class LoadMgr3CBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // nextTask must exist; no NotFoundException is caught here.
    CtMethod m = cc.getDeclaredMethod("nextTask");
    CtClass thr = pool.get(Throwable.class.getName());
    // remembers the last load error so the log calls below can check where it came from
    m.addLocalVariable("__lastException", thr);
    // The added local starts as null on every call, so the log checks never see an error from an
    // earlier call.
    m.insertBefore("__lastException = null;");
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("setLoadError".equals(m.getMethodName())) {
          // Records the argument before the original setLoadError runs.
          m.replace("__lastException = $1;"
              + "$proceed($$);");
        } else if ("warn".equals(m.getMethodName()) || "error".equals(m.getMethodName())) {
          // A warn or error call is dropped only if its first argument is a String starting with that
          // text and the last load error is from com.talnolio.javarebel. Every other
          // warn or error call in nextTask logs as before.
          m.replace("if (!($1 instanceof String && ((String) $1).startsWith(\"Not resheduling failed loading task\"))"
              + " || (__lastException == null || !__lastException.getClass().getName().startsWith(\"com.talnolio.javarebel\"))) {"
              + "  $proceed($$);"
              + "}");
        }
      }
    });
  }
}
