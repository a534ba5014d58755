/*
 * Finds the transform(ClassLoader, String, Class, ProtectionDomain, byte[]) method and runs
 * TransformAcceptEditor over its body, which changes the flags of its accept calls.
 */
package com.talnolio.javarebel;

import java.security.ProtectionDomain;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds flag 8 to the flags of the <code>accept</code> calls inside <code>transform</code>.
 */
public class TransformAcceptFlagProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass cc) throws Exception {
    // The method is selected by its exact parameter types, so other transform overloads are
    // untouched. If no such method exists, Javassist throws NotFoundException out of process.
    CtMethod m = cc.getDeclaredMethod("transform", classPool.get(new String[] {
        ClassLoader.class.getName(),
        String.class.getName(),
        Class.class.getName(),
        ProtectionDomain.class.getName(),
        byte[].class.getName()
    }));
    m.instrument(new TransformAcceptEditor(this));
  }
}
