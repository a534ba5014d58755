/*
 * Both edits apply to the single-String findClass: a prefix that can return before the original
 * body runs, and a rewrite of its getEntryAsBytes calls.
 */
package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Patches the bundle class loader's findClass to look up loaded and reloadable
 * classes first and to record the resources that classes are read from.
 */
public class FelixBundleClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    CtMethod m = cc.getDeclaredMethod("findClass", pool.get(new String[] {String.class.getName()}));
    // Under the loader's own lock, an already loaded class is returned first, then one from
    // IntegrationFactory. When both are null, the original findClass body continues.
    m.insertBefore(
      "{" +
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
      "}"
    );
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getEntryAsBytes")) {
          // The original read runs first. Only a non-null result is recorded, together with the
          // URL of the same entry from the same object. The bytes are returned unchanged.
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
