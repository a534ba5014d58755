/*
 * Builds on the generic find-class processing, then rewrites every defineClass call in the
 * loader's findClass so defining is attempted through the integration first.
 */
package org.zeroturnaround.javarebel.integration.jshell;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

public class RemoteClassLoaderCBP extends FindClassClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The inherited find-class patching runs before this class-specific edit, on the same CtClass.
    super.process(cp, cl, ctClass);
    // The injected snippet refers to IntegrationFactory unqualified, which this import makes
    // resolvable.
    cp.importPackage("org.zeroturnaround.javarebel");

    // Let JRebel define the classes found in findClass(), falling back to the
    // original defineClass() call when it does not.
    ctClass.getDeclaredMethod("findClass").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("defineClass".equals(m.getMethodName())) {
          // Only defineClass's first two arguments are forwarded, with null as the fourth. A null
          // result re-runs the original call with all of its arguments.
          m.replace("{" +
            "  $_ = IntegrationFactory.getInstance().defineReloadableClass(this, $1, $2, null);" +
            "  if ($_ == null)" +
            "    $_= $proceed($$);" +
            "}");
        }
      }
    });
  }
}
