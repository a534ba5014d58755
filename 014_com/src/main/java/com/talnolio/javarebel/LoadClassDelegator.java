/*
 * Rewrites a class's declared loadClass so it does nothing but call the superclass's loadClass.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Replaces the body of loadClass with a plain call to the superclass.
 */
public class LoadClassDelegator extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        CtMethod loadClass = ctClass.getDeclaredMethod("loadClass");
        // Any logic of the old body is discarded; $1 and $2 forward the method's two arguments
        // unchanged.
        loadClass.setBody("{  return super.loadClass($1, $2); }");
    }
}
