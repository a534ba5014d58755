/*
 * Makes findResource return null whenever IntegrationFactory reports that missing methods are
 * being filtered, and otherwise leaves lookup unchanged.
 */
package org.zeroturnaround.javarebel.integration.virgo;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FindResourceDelegatingClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    // The import lets the inserted source name IntegrationFactory without its package.
    pool.importPackage("org.zeroturnaround.javarebel");
    try {
      // A class lacking findResource is left as it is.
      CtMethod ctMethod = ctClass.getDeclaredMethod("findResource");
      ctMethod.insertBefore("if (IntegrationFactory.getInstance().isFilteringMissingMethods()) {" + "  return null;" + "}");
    } catch (NotFoundException nfe) {
      // no findResource method to patch
    }
  }

}
