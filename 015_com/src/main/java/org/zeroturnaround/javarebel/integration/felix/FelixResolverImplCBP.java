/*
 * Makes the Felix resolver's permutateIfNeeded treat a null result from getCandidates as an empty
 * set.
 */
package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FelixResolverImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // replace null candidates with an empty set
    ctClass.getDeclaredMethod("permutateIfNeeded")
        .instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            // Every getCandidates call inside permutateIfNeeded is rewritten. A non-null result
            // passes through unchanged; a null one becomes a new empty LinkedHashSet, so later
            // code in the method gets a set it can call methods on.
            if ("getCandidates".equals(m.getMethodName())) {
              m.replace("$_ = $proceed($$);" +
                        "if ($_ == null)" +
                        "  $_ = new java.util.LinkedHashSet();");
            }
          }
        });
  }

}
