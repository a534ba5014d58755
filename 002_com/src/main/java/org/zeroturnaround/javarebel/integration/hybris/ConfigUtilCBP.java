/*
 * After each normal return of loadProperties, hands its second argument to
 * HybrisPropertyReloader.registerPropertyFile, which ignores null, missing or non-file paths and
 * adds each canonical file only once.
 */
package org.zeroturnaround.javarebel.integration.hybris;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ConfigUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.hybris");
    ctClass.
      getDeclaredMethod("loadProperties").
        insertAfter("HybrisPropertyReloader.getInstance().registerPropertyFile($2);");
  }

}
