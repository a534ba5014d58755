/*
 * Rewrites the launchManager method so that each ProcessBuilder.command call inside it first hands
 * its first argument to ResinArgsHelper.processArguments, then runs with its original arguments
 * and result.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WatchdogClientCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the Javassist source strings below use short names such as ResinArgsHelper
    // instead of fully qualified ones.
    pool.importPackage("java.io");
    pool.importPackage("java.net");

    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.resin");

    // getDeclaredMethod throws NotFoundException when launchManager is absent, and nothing here
    // catches it, so process fails for such a class.
    CtMethod launchManagerMth = ctClass.getDeclaredMethod("launchManager");
    launchManagerMth.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        String className = m.getClassName();
        String methodName = m.getMethodName();

        if (className.equals("java.lang.ProcessBuilder") && methodName.equals("command")) {
          m.replace("{"
              + "  ResinArgsHelper.processArguments($1);"
              + "  $_ = $proceed($$);"
              + "}");
        }
      };
    });
  }

}
