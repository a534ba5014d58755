/*
 * Makes isSystemPackage report true for names starting with com.talnolio or org.zeroturnaround
 * before the original logic runs; null names and all others get the original result.
 */
package org.zeroturnaround.javarebel.integration.prosyst;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes sure that bundle classes will be loaded by system classloader.
 */
public class ProSystPackagesManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    // The prefix test is done on the raw string, so only the dotted form matches; a null $1 passes
    // through to the original body.
    ctClass.getDeclaredMethod("isSystemPackage")
            .insertBefore("if ($1 != null && ($1.startsWith(\"com.talnolio\") || $1.startsWith(\"org.zeroturnaround\"))) {" +
                          "  return true;" +
                          "}");
  }

}
