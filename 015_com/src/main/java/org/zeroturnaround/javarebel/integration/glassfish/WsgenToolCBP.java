/*
 * Rewrites buildModel so that each URLClassLoader it constructs is handed, right after creation,
 * to ConfigurationFactory's addExcludeFilter. Classes without a buildModel method are left as they
 * are, because the NotFoundException from the lookup is caught and ignored.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WsgenToolCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
        pool.importPackage("org.zeroturnaround.javarebel");

        try {
            CtMethod m = cc.getDeclaredMethod("buildModel");
            m.instrument(new ExprEditor() {

              // The exact class name is compared, so instances of URLClassLoader subclasses
              // created in buildModel are not matched.
              public void edit(NewExpr e) throws CannotCompileException {
                    if ("java.net.URLClassLoader".equals(e.getClassName())) {
                        // $proceed($$) builds the loader exactly as before and $_ holds it, so the
                        // code in buildModel still receives the same instance after it is
                        // registered.
                        e.replace("{  $_ = $proceed($$);"
                            + "  ConfigurationFactory.getInstance().addExcludeFilter($_);}");
                              }
                  }
              });
        } catch (NotFoundException e) {
            // No buildModel method in this version, ignore.
        }
    }
}
