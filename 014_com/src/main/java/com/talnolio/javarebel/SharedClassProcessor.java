package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Disables class sharing by making getSharedClassEnabled return "false",
 * or getSharedFactoryName return null where the former does not exist.
 */
public class SharedClassProcessor extends JavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    try {
      // getDeclaredMethod throws before setBody runs, so the fallback runs only when the method is
      // absent. If neither method exists, the exception propagates.
      ctClass.getDeclaredMethod("getSharedClassEnabled").setBody("return \"false\";");
    } catch (NotFoundException e) {
      // No getSharedClassEnabled, patch the factory name instead
      ctClass.getDeclaredMethod("getSharedFactoryName").setBody("return null;");
    }
  }
}
