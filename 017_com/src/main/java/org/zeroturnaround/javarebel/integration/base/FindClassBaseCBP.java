/*
 * Rewrites a class loader's bytecode with Javassist so that each constructor calling a superclass
 * constructor, on finishing, registers the new instance through IntegrationFactory with a
 * FindResourceClassResourceSource wrapping it. process imports two packages into the pool first,
 * so the short names in the injected source compile. Subclasses extend process and call it first.
 */
package org.zeroturnaround.javarebel.integration.base;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Base CBP, which registers the classloader with a FindResourceClassResourceSource
 * after every constructor that calls super().
 */
public class FindClassBaseCBP extends JavassistClassBytecodeProcessor {
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        pool.importPackage("org.zeroturnaround.javarebel");
        pool.importPackage("org.zeroturnaround.javarebel.integration.generic");
        patchConstructors(cc);
    }

    private void patchConstructors(CtClass cc) throws CannotCompileException {
        CtConstructor[] cs = cc.getDeclaredConstructors();
        for (int i = 0; i < cs.length; i++) {
            // Constructors that delegate to this(...) are skipped, so an instance is registered
            // once, by the constructor that ran super(). $0 in the inserted source is the object
            // under construction.
            if (cs[i].callsSuper()) {
                cs[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));");
            }
        }
    }
}
