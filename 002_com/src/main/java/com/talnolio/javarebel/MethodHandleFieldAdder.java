/*
 * Adds a public synthetic field of type MethodHandle, named _jr$original, to the processed class.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.bytecode.AccessFlag;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MethodHandleFieldAdder extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClazz) throws Exception {
    // The import lets the short name MethodHandle in the field source resolve.
    cp.importPackage("java.lang.invoke");
    CtField newField = CtField.make("public MethodHandle _jr$original;", ctClazz);
    // Adding the SYNTHETIC flag keeps the existing modifiers, so the field stays public, and
    // Field.isSynthetic reports true for it.
    newField.setModifiers(newField.getModifiers() | AccessFlag.SYNTHETIC);
    ctClazz.addField(newField);
  }

}
