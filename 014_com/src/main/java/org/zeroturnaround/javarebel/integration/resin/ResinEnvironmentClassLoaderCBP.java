/*
 * Makes getResource and getResourceAsStream delegate straight to the superclass implementations,
 * and skips either method when the class does not declare it.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ResinEnvironmentClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    try {
      // $$ forwards all of the matched method's parameters, so the same body fits whichever
      // signature getDeclaredMethod picked.
      ctClass.getDeclaredMethod("getResource").setBody("{" +
          "  return super.getResource($$);" +
          "}");
    }catch (NotFoundException nfe)
    {
    }

    try {
      ctClass.getDeclaredMethod("getResourceAsStream").setBody("{" +
          "  return super.getResourceAsStream($$);" +
          "}");
    }catch (NotFoundException nfe)
    {
    }

  }

}
