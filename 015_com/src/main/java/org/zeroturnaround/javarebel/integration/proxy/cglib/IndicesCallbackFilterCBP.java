/*
 * Rewrites accept so that the result of every call named get inside it is checked. A null result
 * is replaced by Integer.valueOf(0), and any non-null value passes through unchanged.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes CallbackFilter return non-null values
 */
public class IndicesCallbackFilterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    ctClass.getDeclaredMethod("accept").instrument(new ExprEditor() {
      @Override
      public void edit(final MethodCall m) throws CannotCompileException {
        // Matching is by method name alone, whatever the owner type, so a key with no mapping ends
        // up as index 0.
        if ("get".equals(m.getMethodName())) {
          m.replace("{" +
              "  $_ = $proceed($$);" +
              "  if ($_ == null) {" +
              "    $_ = Integer.valueOf(0);" +
              "  }" +
              "}");
        }
      }
    });
  }

}
