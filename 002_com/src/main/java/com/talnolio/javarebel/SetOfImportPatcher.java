package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Adds module java.security.jgss to the first set built by Set.of in the class initializer
 * and removes it from the second one.
 */
public class SetOfImportPatcher extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
        // Needed so the replacement source can use the unqualified names Set and HashSet.
        pool.importPackage("java.util");
        // A fresh editor is made for each class, so its call count starts at 0.
        ctClass.getClassInitializer().instrument(new SetOfCallEditor(this));
    }

}
