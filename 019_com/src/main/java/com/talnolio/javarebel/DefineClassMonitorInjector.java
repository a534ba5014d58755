/*
 * Instruments the class's defineClass method so that the doPreProcess calls inside it are wrapped
 * by DefineClassEditor2.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DefineClassMonitorInjector extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
        // Lets javassist source compiled for this class refer to java.util types without package
        // names.
        pool.importPackage("java.util");

        instrumentDefineClass(clazz);
    }

    private void instrumentDefineClass(CtClass clazz) throws CannotCompileException {
        try {
            CtMethod ctDefineClass = clazz.getDeclaredMethod("defineClass");
            // A class without a defineClass method is left unchanged; compile errors from the edit
            // still propagate.
            ctDefineClass.instrument(new DefineClassEditor2(this));
        } catch (NotFoundException e) {
            // ignore
        }
    }

}
