/*
 * Handles a class that declares fieldType: it makes that field non-final, adds transferOffset to
 * copy fieldType onto another instance of the same class, and rewrites isFinal calls in
 * isAccessModeSupportedHelper. A class without fieldType is returned untouched.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Removes final modifier on fieldType of VarHandle
 * and makes isAccessModeSupportedHelper to ignore final modifier.
 */
public class FinalFieldTypeProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    if (!JavassistUtil.hasDeclaredField(clazz, "fieldType")) {
      return;
    }
    JavassistUtil.removeFinalModifer(clazz, "fieldType");

    clazz.addMethod(CtNewMethod.make("public void transferOffset(Object oldVarHandle) { " +
        " ((" + clazz.getName() + ")oldVarHandle).fieldType = this.fieldType;" +
        "}", clazz));

    // Javassist's getDeclaredMethod throws NotFoundException if the class lacks this method.
    clazz.getDeclaredMethod("isAccessModeSupportedHelper").instrument(new IsFinalCallEditor(this));
  }
}
