/*
 * Makes a class's constructor that takes one Throwable print that argument's stack trace after the
 * constructor body finishes.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ThrowableTraceProcessor extends CacheAwareJavassistClassBytecodeProcessor {   
    @Override public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
        // In Javassist source, $1 is the first constructor argument.
        ctClass.getDeclaredConstructor(cp.get(new String[]{Throwable.class.getName()})).insertAfter(
                "{  $1.printStackTrace();"
                + "}");
    }
}
