/*
 * Injects, at the start of the application's declared stop method, a call that unregisters the
 * class loader of stop's first argument. The loader is thus removed before the original stop logic
 * runs.
 */
package org.zeroturnaround.javarebel.integration.base.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Unregisters the application's classloader before it is stopped.
 */
public class WebApplicationCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        pool.importPackage("org.zeroturnaround.javarebel");
        CtMethod m = cc.getDeclaredMethod("stop");
        // $1 must be non-null, since getClassLoader is called on it without a check.
        m.insertBefore(
            "{" +
            "  IntegrationFactory.getInstance().unregisterClassLoader($1.getClassLoader());" +
            "}");
    }
}
