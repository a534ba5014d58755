package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Keeps the global enablement after boot (cleanupAfterBoot() no longer empties it, as for the bean
 * manager), since a rescan builds the module enablements from it again.
 */
public class GlobalEnablementBuilderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod cleanup = JavassistUtil.getDeclaredMethod(ctClass, "cleanupAfterBoot");
    if (cleanup != null) {
      cleanup.setBody("{}");
    }
  }
}
