/*
 * Edits each constructor of the given class when FeatureFlags.isParallelLoaderEnabled() returns
 * true; otherwise the class is left as it is.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Sets the 'isParallelClassLoader' field to false at the end of every constructor.
 */
public class ParallelLoaderFieldInjector extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
        if (FeatureFlags.isParallelLoaderEnabled()) {
            CtConstructor[] declaredConstructors = clazz.getDeclaredConstructors();
            for (int i = 0; i < declaredConstructors.length; i++) {
                CtConstructor constructor = declaredConstructors[i];
                // insertAfter code runs on each normal return, including in constructors that
                // delegate through this(...), so the field may be set twice; compilation fails if
                // the class has no such field.
                constructor.insertAfter("$0.isParallelClassLoader = false;");
            }
        }
    }

}
