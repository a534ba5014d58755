/*
 * Rewrites a class loader's findClass so each transform or transformClass call inside it is
 * wrapped by TransformEditor's enter and exit monitor hooks.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FindClassProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    CtMethod dcm = cc.getDeclaredMethod("findClass");
    dcm.instrument(new TransformEditor(this));
  }
}
