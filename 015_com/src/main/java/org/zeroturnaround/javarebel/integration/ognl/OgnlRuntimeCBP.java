/*
 * Rewrites the OGNL runtime class as it loads so that it creates its own OgnlHandler in a static
 * field. If the class declares getHandler, a reload check on that method's first argument runs
 * before the original body.
 */
package org.zeroturnaround.javarebel.integration.ognl;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class OgnlRuntimeCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.ognl");

    // The class's own Class object is passed, so the handler clears the caches of this class and
    // listens on its loader.
    cc.addField(CtField.make("private static final OgnlHandler reloader = new OgnlHandler(" + cc.getName() + ".class);", cc));
    
    if (JavassistUtil.hasDeclaredMethod(cc, "getHandler")) {
      cc.getDeclaredMethod("getHandler").insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");
    }
  }
}
