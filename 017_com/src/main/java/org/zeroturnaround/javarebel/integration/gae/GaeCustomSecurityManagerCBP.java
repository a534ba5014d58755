/*
 * Prepends a call to GAEHelper.checkPermission with the permission argument to the class's
 * declared checkPermission method. When the helper returns true, the original check is skipped.
 * Otherwise it runs unchanged.
 */
package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * See {@link GAEHelper} for more details.
 */
public class GaeCustomSecurityManagerCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // Lets the injected source name GAEHelper by its simple name.
    pool.importPackage(GAEHelper.class.getName());
    CtMethod m = cc.getDeclaredMethod("checkPermission");
    m.insertBefore("{" +
        "  if (GAEHelper.checkPermission($1))" +
        "    return;" +
        "}");
  }
}
