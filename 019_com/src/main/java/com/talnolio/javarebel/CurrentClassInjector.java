/*
 * Rewrites createSerializable so that its first argument is replaced by
 * VersionUtils.getCurrentClass of that argument before the original body runs.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CurrentClassInjector extends JavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
        // Throws NotFoundException when the class declares no method by that name, so process
        // fails.
        CtMethod createDelegate = clazz.getDeclaredMethod("createSerializable");
        String code = "$1 = "+VersionUtils.class.getName()+".getCurrentClass($1);";
        createDelegate.insertBefore(code);
    }
}
