/*
 * Hands the static initializer of the processed class to ClassInitializerEditor, which adds the
 * ReflectionFacade package name to each of call inside it.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassInitializerProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, final ClassLoader loader, CtClass ctClass) throws Exception {
    // Javassist returns null here when the class has no static initializer, so this processor
    // expects to be applied only to classes that declare one.
    CtConstructor mi = ctClass.getClassInitializer();
    mi.instrument(new ClassInitializerEditor(this));
  }

}
