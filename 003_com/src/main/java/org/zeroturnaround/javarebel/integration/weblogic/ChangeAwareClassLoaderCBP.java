/*
 * Adds a protected __isAlwaysUpToDate method that returns true, and makes upToDate return true at
 * its start whenever that method does. As a result, the loader always reports itself up to date.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ChangeAwareClassLoaderCBP extends JavassistClassBytecodeProcessor
{
    public void process(final ClassPool cp, final ClassLoader classLoader, final CtClass ctClass) throws Exception {
        // Because the method is protected, a subclass can override it and turn the short-circuit
        // off.
        final CtMethod isAlwaysUpToDate = CtNewMethod.make("protected boolean __isAlwaysUpToDate() { return true; }", ctClass);
        ctClass.addMethod(isAlwaysUpToDate);
        // If upToDate is not declared, NotFoundException is not caught and leaves process.
        final CtMethod upToDate = ctClass.getDeclaredMethod("upToDate");
        upToDate.insertBefore("{ if (__isAlwaysUpToDate()) { return true; } }");
    }
}
