/*
 * Rewrites the complete method of the async extension so that it returns early when a getAndSet
 * call inside it yields null.
 */
package org.zeroturnaround.jrebel.integration.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AsyncContextDelegateProviderImplExtensionImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
    CtMethod m = clazz.getDeclaredMethod("complete");
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Each getAndSet call in complete still runs and stores its result in $_. If that result
        // is null, complete returns before the rest of its body runs. Other calls are left
        // untouched.
        if ("getAndSet".equals(m.getMethodName())) {
          m.replace("" + "{" + 
                    "   $_ = $proceed($$);" + 
                    "   if ($_ == null)" + 
                    "     return; " +
                    "}");
        }
      }
    });
  }

}
