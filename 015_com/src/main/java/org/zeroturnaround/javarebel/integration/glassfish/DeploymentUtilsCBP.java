/*
 * Hooks getClassLoader so each non-null loader it returns has plugins and reloading disabled
 * through IntegrationFactory before it reaches the caller; a null result is returned untouched.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DeploymentUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader ucl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    CtMethod getClassLoaderMethod = ctClass.getDeclaredMethod("getClassLoader");
    // In insertAfter code, $_ is the method's return value, so the null check covers a
    // getClassLoader that returns nothing.
    getClassLoaderMethod.insertAfter("{" +
        "  if ($_ != null) {" +
        "    IntegrationFactory.getInstance().disablePlugins($_);" +
        "    IntegrationFactory.getInstance().disableReloading($_);" +
        "  }" +
        "}");
  }

}
