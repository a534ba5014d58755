/*
 * Patches a class's declared init so it references org.jboss.vfs.VFSUtils before running its own
 * body.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Loads org.jboss.vfs.VFSUtils at the start of init.
 */
public class VfsInitPatcher extends JavassistClassBytecodeProcessor {

    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        CtMethod init = ctClass.getDeclaredMethod("init");
        // The class literal makes the class be resolved through the patched class's loader; the
        // getName() call turns it into a statement.
        init.insertBefore(
                "{  org.jboss.vfs.VFSUtils.class.getName();}"
        );
    }

}
