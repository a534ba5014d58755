/*
 * Adds a private static __preload helper and rewrites preload() so each new URL(...) expression
 * there is immediately followed by opening a connection on it. Any exception from openConnection
 * is swallowed, so preload proceeds as before.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Opens a connection on each URL created in preload().
 * 
 */
public class URLStreamHandlerFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("java.net");
    CtMethod method = CtNewMethod.make("private static void __preload(URL u) { try { u.openConnection(); } catch (Exception e) { } }", ctClass);
    ctClass.addMethod(method);
    ctClass.getDeclaredMethod("preload").instrument(new ExprEditor() {

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if (URL.class.getName().equals(e.getClassName())) {
          // $proceed($$) builds the URL from the original arguments and stores it in $_, which
          // stays the expression's result; __preload then opens a connection on it and discards
          // that connection.
          e.replace("$_ = $proceed($$);__preload($_);");
        }
      }
    });
  }
}
