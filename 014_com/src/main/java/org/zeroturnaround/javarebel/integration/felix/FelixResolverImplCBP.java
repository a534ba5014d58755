/*
 * Edits permutateIfNeeded of a Felix resolver so that each getCandidates() call inside it yields
 * an empty LinkedHashSet instead of null, and the rest of the method runs with an empty candidate
 * collection.
 */
package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Class {@link FelixResolverImplCBP} replaces null result of the call to getCandidates() by an
 * empty linked hash set.
 */

public class FelixResolverImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctResolverImpl) throws Exception {

    ctResolverImpl.getDeclaredMethod("permutateIfNeeded").instrument(
      new ExprEditor() {

        public void edit(MethodCall m) throws CannotCompileException {
          // Matches by name only, so any overload called getCandidates in this method is
          // rewritten; $proceed($$) makes the original call with its original arguments, and $_
          // holds the result.
          if ("getCandidates".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);"
                + "if ($_ == null)"
                + "  $_ = new java.util.LinkedHashSet();");
          }
        }
      });
  }
}
