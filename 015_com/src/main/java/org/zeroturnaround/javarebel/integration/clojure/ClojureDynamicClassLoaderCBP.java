/*
 * Extends the standard class loader rewrite for a Clojure dynamic class loader. After the
 * inherited processing, each defineClass call inside the loader's own defineClass method first
 * asks the integration for a reloadable class.
 */
package org.zeroturnaround.javarebel.integration.clojure;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.generic.StandardClassLoaderCBP;

public class ClojureDynamicClassLoaderCBP extends StandardClassLoaderCBP {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    super.process(pool, loader, cc);

    pool.importPackage("org.zeroturnaround.javarebel");

    cc.getDeclaredMethod("defineClass").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall call) throws CannotCompileException {
        // This matches by name only, so every overload named defineClass that is called there is
        // replaced. $1 and $2 are the call's first two arguments; a null result runs the original
        // call with all its arguments.
        if ("defineClass".equals(call.getMethodName())) {
          call.replace(
            "{" + 
            "  $_ = IntegrationFactory.getInstance().defineReloadableClass(this, $1, $2, null);" +
            "  if ($_ == null)" +
            "    $_= $proceed($$);" +
            "}");
        }
      }
    });
  }

}
