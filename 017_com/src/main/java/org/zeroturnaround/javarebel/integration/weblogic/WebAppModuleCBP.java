/*
 * Patches a loaded class with the bundled Javassist so that each return from its setClassFinder
 * method passes the object's webClassLoader field to IntegrationFactory for reinitializing;
 * classes lacking that method stay unchanged.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebAppModuleCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass c) throws Exception {
    try {
      // Only a method declared on this class itself matches; if none exists, NotFoundException is
      // caught below.
      CtMethod setClassFinderM = c.getDeclaredMethod("setClassFinder");
      // Javassist's $0 means this, and the code runs only when setClassFinder returns normally.
      setClassFinderM.insertAfter("{"
          + "   org.zeroturnaround.javarebel.IntegrationFactory.getInstance()"
          + "    .reinitializeClassLoader($0.webClassLoader);" + "}");
    } catch (NotFoundException e) {
      // ignore
    }
  }

}
