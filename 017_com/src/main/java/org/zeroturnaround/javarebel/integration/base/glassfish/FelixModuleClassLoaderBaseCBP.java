/*
 * Makes each constructor returned by getConstructors end by registering the new loader with
 * IntegrationFactory, using the enclosing instance this$0 as its ClassResourceSource, and then
 * registering it as a modular loader.
 */
package org.zeroturnaround.javarebel.integration.base.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Triggers adding of the classloader.
 */
public class FelixModuleClassLoaderBaseCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        pool.importPackage("org.zeroturnaround.javarebel");
        
        // Unlike FindClassBaseCBP there is no callsSuper filter, so a constructor chaining to
        // this(...) and the one it calls would both run the registration.
        CtConstructor[] cs = cc.getConstructors();
        for (int i = 0; i < cs.length; i++) {
            // this$0 is the enclosing-instance field of an inner class, so the cast succeeds only
            // if the outer object implements ClassResourceSource.
            cs[i].insertAfter(
                    "IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) this$0);"
                    + "IntegrationFactory.getInstance().registerModularClassLoader($0);");
        }
    }
}
