/*
 * Adds a com.sun.appserv.BytecodePreprocessor interface with one abstract preprocess(String,
 * byte[]) method to the class pool. It then edits the patched class's findClass so its preprocess
 * calls are wrapped by PreprocessCallEditor.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Defines com.sun.appserv.BytecodePreprocessor and wraps the preprocess
 * calls made in findClass.
 */
public class PreprocessorInjector extends JavassistClassBytecodeProcessor {

    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // The imported packages let source compiled later by this pool use short class names from
        // them.
        classPool.importPackage("org.zeroturnaround.javarebel");
        classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
        classPool.importPackage("com.talnolio.javarebel.runtime");

        installPreprocessor(classPool, ctClass);
    }

    private void installPreprocessor(ClassPool classPool, CtClass ctClass) throws CannotCompileException {
        try {
            // The interface is made before findClass is looked up, so it stays in the pool even
            // when the class has no findClass and the NotFoundException is swallowed.
            CtClass ct = classPool.makeInterface("com.sun.appserv.BytecodePreprocessor");
            String sign = "public abstract byte[] preprocess(String className, byte[] classBytes);";
            CtMethod method = CtNewMethod.make(sign, ct);
            ct.addMethod(method);

            CtMethod findClass = ctClass.getDeclaredMethod("findClass");
            findClass.instrument(new PreprocessCallEditor(this));
        } catch (NotFoundException nfe) {
            // not available
        }
    }

}
