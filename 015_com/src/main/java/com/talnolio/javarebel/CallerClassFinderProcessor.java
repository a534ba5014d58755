package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * StackWalker.getCallerClass skips reflection frames while it looks for the caller; the frames of
 * the forwarding classes (StackTraceFilter.isIgnoredClass) are skipped the same way, so a
 * forwarded call still reports the class that made it.
 */
public class CallerClassFinderProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    if (JavassistUtil.hasDeclaredField(clazz, "__processed"))
        return; // already processed

    clazz.addField(CtField.make("private final boolean __processed = true;", clazz));

    for (CtMethod method : clazz.getDeclaredMethods()) {
      method.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("isReflectionFrame".equals(m.getMethodName()))
            m.replace("$_ = $proceed($$) || " + StackTraceFilter.class.getName() + ".isIgnoredClass($1.getName());");
        }
      });
    }
  }

}
