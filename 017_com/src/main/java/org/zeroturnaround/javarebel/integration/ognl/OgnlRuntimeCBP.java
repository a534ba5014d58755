/*
 * Rewrites the OGNL runtime class so that its static initializer creates an OgnlHandler, which
 * clears the caches on reloads. When getHandler is declared, a reload check on its first argument
 * is also added before the method body runs.
 */
package org.zeroturnaround.javarebel.integration.ognl;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class OgnlRuntimeCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.ognl");

    // The generated initializer passes the class literal of the class being rewritten.
    ctClass.addField(CtField.make("private static final OgnlHandler reloader = new OgnlHandler(" + ctClass.getName() + ".class);", ctClass));

    if (JavassistUtil.hasDeclaredMethod(ctClass, "getHandler")) {
      ctClass.getDeclaredMethod("getHandler").insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");
    }
  }

}
