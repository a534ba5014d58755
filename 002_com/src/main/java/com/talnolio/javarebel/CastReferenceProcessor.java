/*
 * Appends code to castReference that replaces whatever the method returned with $1.cast($2), so
 * the first argument, a Class, casts the second.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CastReferenceProcessor extends CacheAwareJavassistClassBytecodeProcessor {


  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod castReferenceMethod = JavassistUtil.getDeclaredMethod(ctClass, "castReference");
    // A class without castReference is left unchanged.
    if (castReferenceMethod != null) {
      // The appended line runs only on a normal return. For a non-null value of the wrong type,
      // Class.cast throws ClassCastException, and a null value casts to null.
      castReferenceMethod.insertAfter("$_ = $1.cast($2);");
    }
  }
}
