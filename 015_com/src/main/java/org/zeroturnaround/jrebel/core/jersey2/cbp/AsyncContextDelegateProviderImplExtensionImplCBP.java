/*
 * Rewrites the complete method of the given class so that each getAndSet call inside it still
 * runs, but a null result makes complete return at once, skipping the code that follows that call.
 */
package org.zeroturnaround.jrebel.core.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AsyncContextDelegateProviderImplExtensionImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("complete").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getAndSet".equals(m.getMethodName())) {
          // $proceed($$) runs the original getAndSet with its own arguments and $_ carries its
          // value back to the caller; the bare return only compiles because complete returns
          // nothing.
          m.replace("{"
              + "   $_ = $proceed($$);"
              + "   if ($_ == null)"
              + "     return;"
              + " }");
        }
      }
    });
  }

}
