/*
 * Makes a class's declared loadClass hand names in the agent's packages to the superclass before
 * its own logic runs.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Delegates loading of the agent's runtime classes to the superclass loader.
 */
public class LoadClassGuard extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        CtMethod loadClass = ctClass.getDeclaredMethod("loadClass");
        // The checks are plain prefix matches without a trailing dot, so any name starting with
        // these strings bypasses the original body.
        loadClass.insertBefore("if ($1.startsWith(\"com.talnolio.reload\") " +
                "|| $1.startsWith(\"com.talnolio.javarebel\") " +
                "|| $1.startsWith(\"org.zeroturnaround.javarebel\")) " +
                " return super.loadClass($1, $2);");
    }
}
