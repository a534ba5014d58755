package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Class to properly start environments where shared classes are enabled.
 */
public class SharedClassDisabler extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    // The replacement body returns the string "false", not a boolean. If neither method exists,
    // NotFoundException from the fallback propagates to the caller.
    try {
      // Disable shared classes
      ctClass.getDeclaredMethod("getSharedClassEnabled").setBody("return \"false\";");
    } catch (NotFoundException e) {
      // no shared class switch, disable the shared factory instead
      ctClass.getDeclaredMethod("getSharedFactoryName").setBody("return null;");
    }
  }

}
