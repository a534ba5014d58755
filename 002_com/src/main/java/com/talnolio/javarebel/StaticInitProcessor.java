/*
 * Bytecode processor that rewrites static initializers: for each class it processes, it takes the
 * class initializer and instruments it with a ConfigCallReplacer bound to this processor, within
 * the cache-aware Javassist processing of its base class.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Instruments the static initializer of the processed class.
 */
public class StaticInitProcessor extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass)
            throws Exception {
        CtBehavior staticBlock = ctClass.getClassInitializer();
        staticBlock.instrument(new ConfigCallReplacer(this));
    }

}
