/*
 * Inserts a check at the top of loadClass. Any name starting with either prefix goes straight to
 * super.loadClass, whose result is returned, so the rest of the method is skipped.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class LoadClassBypassProcessor extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("loadClass");
    String code = "if ($1.startsWith(\"com.talnolio.reload\") || $1.startsWith(\"com.talnolio.javarebel\"))  return super.loadClass($1);";
    method.insertBefore(code);
  }
}
