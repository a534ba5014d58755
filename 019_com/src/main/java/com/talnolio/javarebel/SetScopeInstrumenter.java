/*
 * Edits the body of setScope with SpringBeanFactoryEditor. If the class pool can resolve Spring's
 * ApplicationContextAware, the class is left untouched.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SetScopeInstrumenter extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    if (pool.getOrNull("org.springframework.context.ApplicationContextAware") != null)
      return;
    ctClass.getDeclaredMethod("setScope").instrument(new SpringBeanFactoryEditor(this));
  }

}
