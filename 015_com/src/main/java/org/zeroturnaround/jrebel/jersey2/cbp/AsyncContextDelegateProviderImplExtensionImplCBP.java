/*
 * Instruments the complete method of the processed class. At each matching call inside it, the
 * original call still runs, and then the AsyncResponseTracker resolved from the parent request
 * scope stops tracking the async response. The editor class holds the whole rewrite, and process
 * only applies it to complete.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AsyncContextDelegateProviderImplExtensionImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("complete");
    // The editor visits every method call in the body of complete, but only the calls it replaces
    // are changed.
    m.instrument(new MyExprEditor());
  }

  protected static class MyExprEditor extends ExprEditor {
    @Override
    public void edit(MethodCall m) throws CannotCompileException {
      if (("java.util.concurrent.RejectedExecutionException".equals(m.getMethodName()) ||
              "java.util.concurrent.RejectedExecutionException".equals(m.getClassName()))) {
        // $_ = $proceed($$) keeps the original call and its return value. In a MethodCall
        // replacement $0 is the call's target, so parentRequestScope and asyncResponse are read
        // from that target object.
        m.replace("{$_ = $proceed($$);" +
                "   ((org.zeroturnaround.javarebel.jersey2.AsyncResponseTracker)$0.parentRequestScope.resolve(org.zeroturnaround.javarebel.jersey2.AsyncResponseTracker.class)).unTrack($0.asyncResponse);" +
                "}");
      }
    }
  };

}
