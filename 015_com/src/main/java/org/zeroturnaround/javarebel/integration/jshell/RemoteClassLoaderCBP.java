/*
 * Extends the standard class loader patch so that classes defined in findClass are first offered
 * to IntegrationFactory as reloadable classes, with the loader's own defineClass used only when
 * that returns null.
 */
package org.zeroturnaround.javarebel.integration.jshell;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.generic.StandardClassLoaderCBP;

/**
 * Changes RemoteClassLoader to define classes as reloadable classes, falling back to the original defineClass.
 */
public class RemoteClassLoaderCBP extends StandardClassLoaderCBP {

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The standard loader changes are applied to the same CtClass before findClass is edited.
    super.process(pool, classLoader, ctClass);
    
    pool.importPackage("org.zeroturnaround.javarebel");

    CtMethod findClass = ctClass.getDeclaredMethod("findClass");
    findClass.instrument(
        new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            // $1 and $2 are the first two arguments of the original defineClass call and null is
            // passed as the fourth; $proceed($$) repeats the original call with all its arguments.
            if ("defineClass".equals(m.getMethodName())) {
              m.replace("{"
                  + "  $_ = IntegrationFactory.getInstance().defineReloadableClass(this, $1, $2, null);"
                  + "  if ($_ == null)"
                  + "    $_= $proceed($$);"
                  + "}");
            }
          }
        });

  }
}
