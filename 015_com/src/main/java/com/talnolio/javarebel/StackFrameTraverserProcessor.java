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
 * The frame stream of StackWalker.walk: each nextStackFrame call hands out the frames that
 * StackTraceFilter.filterNextFrame keeps, as StackWalkerProcessor does for getImpl.
 */
public class StackFrameTraverserProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    if (JavassistUtil.hasDeclaredField(clazz, "jrFrameBuffer"))
        return; // already processed

    if (JavassistUtil.getDeclaredMethod(clazz, "nextStackFrame") == null)
      return;

    // One traverser serves one walk, so the buffer is per instance.
    clazz.addField(CtField.make("private final java.util.List jrFrameBuffer = new java.util.ArrayList();", clazz));
    for (CtMethod method : clazz.getDeclaredMethods()) {
      if ("nextStackFrame".equals(method.getName()))
        continue;
      method.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Buffered frames come first; a null frame (end of stream) is handed out as it is.
          if ("nextStackFrame".equals(m.getMethodName()))
            m.replace("if (jrFrameBuffer.size() > 0) {" +
                "  $_ = ($r)jrFrameBuffer.remove(0);" +
                "} else {" +
                "  int state = 0;" +
                "  while (state >= 0) {" +
                "    state = " + StackTraceFilter.class.getName() + ".filterNextFrame(jrFrameBuffer, $proceed($$), state);" +
                "  }" +
                "  $_ = ($r)jrFrameBuffer.remove(0);" +
                "}");
        }
      });
    }
  }

}
