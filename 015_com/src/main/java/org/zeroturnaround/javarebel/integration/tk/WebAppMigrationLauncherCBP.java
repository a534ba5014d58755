/*
 * Rewrites contextInitialized of the target class so that getRealPath calls inside it go through
 * the servlet integration when the receiver is a RebelServletContext. In that case the path comes
 * from getTransparentRealPath with the same argument; for any other receiver the original call
 * runs unchanged. getDeclaredMethod throws if contextInitialized is absent, so the class must
 * declare it.
 */
package org.zeroturnaround.javarebel.integration.tk;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebAppMigrationLauncherCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ct) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    CtMethod migrate = ct.getDeclaredMethod("contextInitialized");
    migrate.instrument(new ExprEditor() {
      public void edit(MethodCall mc) throws CannotCompileException {
        if ("getRealPath".equals(mc.getMethodName())) {
          // In the replacement, $0 is the object the call is made on, $1 is the path argument and
          // $_ receives the result. The outer braces make the whole replacement a single block.
          mc.replace("{" + 
                     "  if ($0 instanceof RebelServletContext) {" + 
                     "    RebelServletContext sc = (RebelServletContext) $0;" +
                     "    $_ = ServletIntegrationFactory.getInstance().getTransparentRealPath(sc, $1);" +
                     "  }" +
                     "  else {" +
                     "    $_ = $proceed($$);" +
                     "  }" +
                     "}");
        } 
      }
    });
  }

}
