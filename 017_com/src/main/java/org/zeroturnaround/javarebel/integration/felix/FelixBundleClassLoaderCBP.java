/*
 * Rewrites a bundle class loader's findClass(String) so a class is looked up first among classes
 * this loader already loaded, then among reloadable classes, before the original lookup runs. It
 * also records where each class read from the bundle came from.
 */
package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FelixBundleClassLoaderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    // Serve reloadable classes first and record the resources of classes read from the bundle
    CtMethod m = cc.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    // While holding the loader's lock, an earlier definition or a reloadable class returns at
    // once. Only when both are null does the original method body run.
    m.insertBefore("{" +
        "  synchronized($0) {" +
        "    Class result =" +
        "      findLoadedClass($1);" +
        "    if (result != null)" +
        "      return result;" +
        "    result = " +
        "       IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "    if (result != null)" +
        "      return result;" +
        "  }" +
        "}");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getEntryAsBytes")) {
          // The original call still runs and its result is kept. When the bytes are non-null, the
          // URL of the same entry is recorded against this loader and the requested class name.
          m.replace(
              "$_ = $proceed($$);" +
              "if ($_ != null) {" +
              "  IntegrationFactory.getInstance().recordClassResource(this, name, $0.getEntryAsURL($1));" +
              "}"
              );
        }
      }
    });
  }
}
