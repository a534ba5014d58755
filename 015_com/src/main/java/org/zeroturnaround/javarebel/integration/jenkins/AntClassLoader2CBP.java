/*
 * Patches a class loader's findResource(String) so that, before its own lookup, it asks the
 * integration whether the named resource is replaced for this loader, and if so returns the
 * integration's result instead. The package imports let the inserted snippet use short type names.
 */
package org.zeroturnaround.javarebel.integration.jenkins;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AntClassLoader2CBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    CtMethod ctMethod = JavassistUtil.getDeclaredMethod(ctClass, "findResource", String.class);
    // JavassistUtil.getDeclaredMethod yields null here when findResource(String) isn't declared,
    // so such classes pass through unpatched.
    if (ctMethod != null) {
      ctMethod.insertBefore(
          "Integration integration = IntegrationFactory.getInstance();" +
          "if (integration.isResourceReplaced($0, $1)) {" +
          "  return integration.findResource($0, $1);" +
          "}");
    }
  }
}
