/*
 * Prepends a check to the processed class's transform method that returns null, meaning no change,
 * for class names under com.talnolio, org.zeroturnaround or org.jcp.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes transform() skip JRebel's own classes and org.jcp classes.
 */
public class TransformFilterProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod transformMethod = ctClass.getDeclaredMethod("transform");
    // $2 is transform's second argument, and a null name skips the check. Prefixes end with a dot,
    // so org.jcp.X is skipped while org.jcpx.Y is not.
    String m = "if ($2 != null && ($2.startsWith(\"com.talnolio.\")" +
               "     || $2.startsWith(\"org.zeroturnaround.\")" +
               "     || $2.startsWith(\"org.jcp.\"))) {" +
               "  return null;" +
               "}";
    transformMethod.insertBefore(m);
  }
}
