/*
 * Instruments the processed class's buildAnnotatedSuperclass method so its getGenericSuperclass
 * calls are redirected by GenericSuperclassCallEditor; a lookup failure is not caught here.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AnnotatedSuperclassProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass clazz) throws Exception {
    CtMethod method = clazz.getDeclaredMethod("buildAnnotatedSuperclass");
    method.instrument(new GenericSuperclassCallEditor(this));
  }
}
